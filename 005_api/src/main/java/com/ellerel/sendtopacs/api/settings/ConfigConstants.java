/*
 * Collects the product identity, the DICOM UIDs used by the station, sets of upper-case file
 * extensions and file names, and the tables that pair video extensions with transfer syntaxes.
 * Every collection is wrapped as unmodifiable; the maps are filled in private static blocks and
 * exposed only through unmodifiable views. The two video maps work as a pair: an extension picks a
 * transfer syntax, and a transfer syntax picks an output extension.
 */
package com.ellerel.sendtopacs.api.settings;

import com.ellerel.dicom.InformationModel;
import com.ellerel.sendtopacs.api.settings.types.SOPClassData;
import com.ellerel.sendtopacs.api.settings.types.VideoTsData;
import com.ellerel.uid.Product;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ConfigConstants {

  public static final String MANUFACTURER = "Ellerel";
  public static final String PRODUCT_FAMILY_NAME = "MedDream";
  public static final String PRODUCT_NAME = "SendToPACS";
  public static final String SOFTWARE_VERSION = "2.8.0";
  public static final String SOFTWARE_FAMILY_VERSION = "8.3.0";
  public static final String DEFAULT_DIR = "SendToPACS";
  public static final String LIC_SOFTWARE = "SendToPACS";
  public static final String LIC_NAME = "SendToPACS.lic";
  public static final String RELEASE_DATE = "2023-10-25";
  public static final String LANGUAGE_FILE_NAME = "translation.json";
  public static final Product SOFTWARE_PRODUCT = Product.MEDDREAM_SENDTOPACS;
  /**
   * Concatenating with an empty string turns the product id into its decimal text.
   */
  public static final String SOFTWARE_NUMBER = ConfigConstants.SOFTWARE_PRODUCT.id + "";
  /**
   * Appends that number as the last component of a fixed UID root.
   */
  public static final String IMPLEMENTATION_CLASS_UID =
      "1.3.6.1.4.1.44316." + ConfigConstants.SOFTWARE_NUMBER;

  // max 16 characters
  public static final String IMPLEMENTATION_VERSION = "MDSENDTOPACS";

  public static final String SOP_CLASS_PDF = "1.2.840.10008.5.1.4.1.1.104.1";

  /**
   * Each entry gives a display name, a SOP class UID and a third value that is "*" for the first
   * two and "PDF" for the PDF class; only the first entry passes the extra true argument.
   */
  public static final List<SOPClassData> SOP_CLASS =
      Collections.unmodifiableList(Arrays.asList(
          new SOPClassData("Secondary Capture Image Storage",
              "1.2.840.10008.5.1.4.1.1.7", "*", true),
          new SOPClassData("Video Endoscopic Image Storage",
              "1.2.840.10008.5.1.4.1.1.77.1.1.1", "*"),
          new SOPClassData("Encapsulated PDF Storage",
              ConfigConstants.SOP_CLASS_PDF, "PDF")));

  public static final Set<String> SKIP_SOP_CLASS =
      Collections.unmodifiableSet(
          new HashSet<String>(Collections.singletonList(
              "1.2.840.10008.1.3.10"))); // Media Storage Directory Storage SOP Class

  public static final String TS_J2K91 = "1.2.840.10008.1.2.4.91";
  public static final String TS_J2K90 = "1.2.840.10008.1.2.4.90";
  public static final String TS_50 = "1.2.840.10008.1.2.4.50";
  public static final String TS_100 = "1.2.840.10008.1.2.4.100";
  public static final String TS_101 = "1.2.840.10008.1.2.4.101";
  public static final String TS_102 = "1.2.840.10008.1.2.4.102";
  public static final String TS_103 = "1.2.840.10008.1.2.4.103";

  public static final String TS_DEFAULT = "1.2.840.10008.1.2.1";
  /**
   * The four video UIDs in the same order as the non-AUTO entries of VIDEO_TS.
   */
  public static final List<String> VIDEO_TS_LIST = Collections.unmodifiableList(Arrays.asList(
      ConfigConstants.TS_100, ConfigConstants.TS_101, ConfigConstants.TS_102, ConfigConstants.TS_103));

  /**
   * The AUTO entry carries an empty UID and the only true flag; the other four pair a codec label
   * with one of the TS_100 to TS_103 UIDs.
   */
  public static final List<VideoTsData> VIDEO_TS = Collections.unmodifiableList(Arrays.asList(
      new VideoTsData("AUTO", "", true),
      new VideoTsData("MPEG2 Main Profile @ Main Level", ConfigConstants.TS_100),
      new VideoTsData("MPEG2 Main Profile @ High Level", ConfigConstants.TS_101),
      new VideoTsData("MPEG-4 AVC/H.264 High Profile / Level 4.1", ConfigConstants.TS_102),
      new VideoTsData("MPEG-4 AVC/H.264 BD-compatible High Profile / Level 4.1",
          ConfigConstants.TS_103)));

  /**
   * All entries are upper case and HashSet lookups are case-sensitive, so an extension must be
   * upper-cased before it is tested; for example, "txt" matches only as "TXT".
   */
  public static final Set<String> SKIP_EXT =
      Collections.unmodifiableSet(new HashSet<String>(
          Arrays.asList("TXT", "XML", "LOG", "CSV", "DOC", "DOCX", "ODS",
              "PPT", "PPTX", "XLS", "XLSX", "BIN", "DAT",
              "EXE", "MSI", "JAR", "SQL", "DBF", "CGI", "WSF", "FNT", "FON",
              "TTF", "OFT", "EML", "EMLX", "MSG", "OST",
              "VCF", "PL", "BAT", "PY", "JSON", "HTML", "JSP", "PHP", "XHTML",
              "CSS", "ASP", "C", "CPP", "H", "JAVA",
              "SH", "VB", "CS", "CLASS", "SVG", "PSD", "ICO", "TAR", "LNK",
              "SYS", "DUM", "DLL", "INI", "CAB", "CFG",
              "CPL", "TMP", "RTF")));

  /**
   * Entries are not in one case: DICOMDIR is upper case while the two names starting with a colon
   * are lower case, so each matches only as written in a case-sensitive lookup.
   */
  public static final Set<String> SKIP_FILE_NAMES =
      Collections.unmodifiableSet(
          new HashSet<String>(Arrays.asList("DICOMDIR", ":zone.identifier", ":encryptable")));

  public static final Set<String> IMAGE_FILE_EXT =
      Collections.unmodifiableSet(
          new HashSet<String>(Arrays.asList("JPG", "JPEG", "BMP", "PNG", "TIF", "TIFF")));

  /**
   * The output extensions TS and MP4 chosen by AUTO_SELECT_VIDEO_EXT_BY_TS are both members of
   * this set.
   */
  public static final Set<String> VIDEO_FILE_EXT =
      Collections.unmodifiableSet(
          new HashSet<String>(Arrays.asList("AVI", "MPG", "MPEG", "WMV", "MOV", "MP4", "H264",
              "MKV", "FLV", "TS", "MTS")));

  public static final Set<String> PDF_FILE_EXT =
      Collections.unmodifiableSet(new HashSet<String>(Collections.singletonList("PDF")));

  public static final Set<String> ARCHIVE_FILE_EXT =
      Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("ZIP", "7Z", "ISO")));

  public static final Set<String> DICOM_FILE_EXT =
      Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("DCM", "DIC")));

  public static final String IMAGE_TYPE = "IMAGE";
  public static final String VIDEO_TYPE = "VIDEO";
  public static final String PDF_TYPE = "PDF";
  public static final String DICOM_TYPE = "DICOM";

  /**
   * Maps five video extensions, all to TS_100; any other extension, such as MP4, has no entry and
   * a lookup returns null.
   */
  private static final Map<String, String> autoSelectVideoTsByExt = new HashMap<>(3);

  static {
    autoSelectVideoTsByExt.put("MPG", ConfigConstants.TS_100);
    autoSelectVideoTsByExt.put("MPEG", ConfigConstants.TS_100);
    autoSelectVideoTsByExt.put("WMV", ConfigConstants.TS_100);
    autoSelectVideoTsByExt.put("TS", ConfigConstants.TS_100);
    autoSelectVideoTsByExt.put("MTS", ConfigConstants.TS_100);
  }

  public static final Map<String, String> AUTO_SELECT_VIDEO_TS_BY_EXT =
      Collections.unmodifiableMap(autoSelectVideoTsByExt);

  /**
   * MPEG2 UIDs map to TS and H.264 UIDs to MP4; for example, an MPG file selects TS_100 through
   * the map above, and TS_100 maps back to TS here.
   */
  private static final Map<String, String> autoSelectVideoExtByTs = new HashMap<>(4);

  static {
    autoSelectVideoExtByTs.put(ConfigConstants.TS_100, "TS");
    autoSelectVideoExtByTs.put(ConfigConstants.TS_101, "TS");
    autoSelectVideoExtByTs.put(ConfigConstants.TS_102, "MP4");
    autoSelectVideoExtByTs.put(ConfigConstants.TS_103, "MP4");
  }

  public static final Map<String, String> AUTO_SELECT_VIDEO_EXT_BY_TS =
      Collections.unmodifiableMap(autoSelectVideoExtByTs);

  /**
   * Keys are the same model names that ROOT_MODELS_LIST holds.
   */
  private static final Map<String, InformationModel> rootModels = new HashMap<>(4);

  static {
    rootModels.put("STUDY", InformationModel.STUDY_ROOT);
    rootModels.put("PATIENT", InformationModel.PATIENT_ROOT);
    rootModels.put("PATIENT_STUDY", InformationModel.PATIENT_STUDY_ONLY);
    rootModels.put("WORKLIST", InformationModel.MWL);
  }

  public static final Map<String, InformationModel> ROOT_MODELS =
      Collections.unmodifiableMap(rootModels);

  /**
   * Holds the same four keys as ROOT_MODELS in a fixed order starting with WORKLIST, an order the
   * HashMap behind ROOT_MODELS does not keep.
   */
  public static final List<String> ROOT_MODELS_LIST =
      Collections.unmodifiableList(
          Arrays
              .asList("WORKLIST",
                  "STUDY",
                  "PATIENT",
                  "PATIENT_STUDY"));

  /**
   * Five levels, the first an empty string.
   */
  public static final List<String> MODEL_LEVELS =
      Collections.unmodifiableList(
          Arrays.asList("", "STUDY", "SERIES", "PATIENT", "IMAGE"));

  /**
   * Private so the class holds only constants and is never instantiated.
   */
  private ConfigConstants() {
  }

}
