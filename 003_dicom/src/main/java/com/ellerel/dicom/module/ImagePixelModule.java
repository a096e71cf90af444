/*
 * Keeps the Image Pixel attributes in the tag set held by BaseModule. Each getter returns the
 * stored string, or "" when it is absent. Each validating setter checks the value against an
 * option list or a VRs check and throws IODException before writing. The matching *Tag setter
 * writes with a fixed VR and no check. Smallest and Largest Image Pixel Value take their VR (US or
 * SS) from Pixel Representation, so changing the representation rewrites them. validate()
 * re-checks the stored values, validate(allTags) checks presence against a wider attribute set,
 * and clear/clearEmptyTags remove this module's attributes.
 */
package com.ellerel.dicom.module;

import com.ellerel.dicom.ModuleUtils;
import com.ellerel.dicom.exceptions.IODException;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.VRs;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

public class ImagePixelModule extends BaseModule {
    /**
     * setPhotometricInterpretation matches with List.contains, which uses String.equals, so the
     * match is exact and case-sensitive: "rgb" or "RGB " is rejected.
     */
    public static final List<String> photometricInterpretationOptions = Collections.unmodifiableList(Arrays.asList( "MONOCHROME1",
            "MONOCHROME2", "PALETTE COLOR", "RGB", "HSV", "ARGB", "CMYK", "YBR_FULL", "YBR_FULL_422",
            "YBR_PARTIAL_422", "YBR_PARTIAL_420", "YBR_ICT", "YBR_RCT"
    ));
    /**
     * Only these exact strings pass; "08" or "12" fail contains even though they are numbers.
     */
    public static final List<String> bitsAllocatedOptions = Collections.unmodifiableList(Arrays.asList("1", "8", "16"));
    /**
     * A stored "0" makes the min/max pixel values US; any other value, including "1", makes them
     * SS.
     */
    public static final List<String> pixelRepresentationOptions = Collections.unmodifiableList(Arrays.asList("0", "1"));
    public static final List<String> planarConfigurationOptions = Collections.unmodifiableList(Arrays.asList("0", "1"));

    private static final String NAME = "Image Pixel";
    /**
     * Shared suffix for the option-list error messages, closed by the quote each caller appends.
     */
    public static final String BUT_VALUE = ", but value='";

    public ImagePixelModule() {
        super(NAME);
    }

    public ImagePixelModule(BaseAttributes tags) {
        super(NAME, tags);
    }

    public String getSamplesPerPixel() {
        return getTags().getString(Tag.SamplesPerPixel, "");
    }

    public void setSamplesPerPixel(String value) {
        // The US check is delegated to VRs.validVrUS; when it fails, nothing is written and the
        // message carries the rejected value.
        if (!VRs.validVrUS(value)) {
            throw new IODException("Bad Image Pixel Samples Per Pizxel: vr=US with value='" + value + "'");
        }
        setSamplesPerPixelTag(value);
    }

    /**
     * Writes straight to the tag set. The validating setter reaches it only after its check, and
     * callers that already trust the value can use it directly.
     */
    public void setSamplesPerPixelTag(String value) {
        getTags().setString(Tag.SamplesPerPixel, VR.US, value);
    }

    public String getPhotometricInterpretation() {
        return getTags().getString(Tag.PhotometricInterpretation, "");
    }

    public void setPhotometricInterpretation(String value) {
        // Any value not in the list throws, including "" and null, because contains finds neither.
        if (!photometricInterpretationOptions.contains(value)) {
            throw new IODException("Bad Image Pixel Photometric Interpretation: available options=" + photometricInterpretationOptions + BUT_VALUE + value + "'");
        }
        setPhotometricInterpretationTag(value);
    }

    public void setPhotometricInterpretationTag(String value) {
        getTags().setString(Tag.PhotometricInterpretation, VR.CS, value);
    }

    public String getRows() {
        return getTags().getString(Tag.Rows, "");
    }

    public void setRows(String value) {
        if (!VRs.validVrUS(value)) {
            throw new IODException("Bad Image Pixel Rows: vr=US with value='" + value + "'");
        }
        setRowsTag(value);
    }

    public void setRowsTag(String value) {
        getTags().setString(Tag.Rows, VR.US, value);
    }

    public String getColumns() {
        return getTags().getString(Tag.Columns, "");
    }

    public void setColumns(String value) {
        if (!VRs.validVrUS(value)) {
            throw new IODException("Bad Image Pixel Columns: vr=US with value='" + value + "'");
        }
        setColumnsTag(value);
    }

    public void setColumnsTag(String value) {
        getTags().setString(Tag.Columns, VR.US, value);
    }

    public String getBitsAllocated() {
        return getTags().getString(Tag.BitsAllocated, "");
    }

    public void setBitsAllocated(String value) {
        if (!bitsAllocatedOptions.contains(value)) {
            throw new IODException("Bad Image Pixel Bits Allocated: available options=" + bitsAllocatedOptions + BUT_VALUE + value + "'");
        }
        setBitsAllocatedTag(value);
    }

    public void setBitsAllocatedTag(String value) {
        getTags().setString(Tag.BitsAllocated, VR.US, value);
    }

    public String getBitsStored() {
        return getTags().getString(Tag.BitsStored, "");
    }

    public void setBitsStored(String value) {
        if (!VRs.validVrUS(value)) {
            throw new IODException("Bad Image Pixel Bits Stored: vr=US with value='" + value + "'");
        }
        setBitsStoredTag(value);
    }

    public void setBitsStoredTag(String value) {
        getTags().setString(Tag.BitsStored, VR.US, value);
    }

    public String getHighBit() {
        return getTags().getString(Tag.HighBit, "");
    }

    public void setHighBit(String value) {
        if (!VRs.validVrUS(value)) {
            throw new IODException("Bad Image Pixel High Bit: vr=US with value='" + value + "'");
        }
        setHighBitTag(value);
    }

    public void setHighBitTag(String value) {
        getTags().setString(Tag.HighBit, VR.US, value);
    }

    public String getPixelRepresentation() {
        return getTags().getString(Tag.PixelRepresentation, "");
    }

    public void setPixelRepresentation(String value) {
        if (!pixelRepresentationOptions.contains(value)) {
            throw new IODException("Bad Image Pixel Representation: available options=" + pixelRepresentationOptions + BUT_VALUE + value + "'");
        }
        setPixelRepresentationTag(value);
    }

    public void setPixelRepresentationTag(String value) {
        getTags().setString(Tag.PixelRepresentation, VR.US, value);
        // re-store the min/max pixel values so their VR (US or SS) follows the new representation
        String small = getSmallestImagePixelValue();
        if (!ModuleUtils.isEmpty(small)) {
            setSmallestImagePixelValueTag(small);
        }
        String large = getLargestImagePixelValue();
        if (!ModuleUtils.isEmpty(large)) {
            setLargestImagePixelValueTag(large);
        }
    }

    public String getPlanarConfiguration() {
        return getTags().getString(Tag.PlanarConfiguration, "");
    }

    public void setPlanarConfiguration(String value) {
            // Same exact-match rule as the other option lists, so "" and "2" both throw.
            if (!planarConfigurationOptions.contains(value)) {
                throw new IODException("Bad Image Pixel Planar Configuration: available options=" + planarConfigurationOptions + BUT_VALUE + value + "'");
            }
        setPlanarConfigurationTag(value);
    }
    public void setPlanarConfigurationTag(String value) {
        getTags().setString(Tag.PlanarConfiguration, VR.US, value);
    }

    public String getSmallestImagePixelValue() {
        return getTags().getString(Tag.SmallestImagePixelValue, "");
    }

    private void validateShortUnsignedShort(String value, String message) {
        // The check is chosen from the Pixel Representation stored now, so set it before the
        // min/max values. "0" gives the US check; anything else, including an absent
        // representation read as "", gives SS. Example: no representation and value "-5" is
        // checked as SS.
        if ("0".equals(getPixelRepresentation())) {
            if (!VRs.validVrUS(value)) {
                throw new IODException(message + ": vr=US with value='" + value + "'");
            }
        } else {
            if (!VRs.validVrSS(value)) {
                throw new IODException(message + ": vr=SS with value='" + value + "'");
            }
        }
    }

    public void setSmallestImagePixelValue(String value) {
        // An empty value skips both the check and the write, so any earlier stored value stays.
        if (!ModuleUtils.isEmpty(value)) {
            validateShortUnsignedShort(value, "Bad Smallest Image Pixel Value");
            setSmallestImagePixelValueTag(value);
        }
    }

    public void setSmallestImagePixelValueTag(String value) {
        // The VR is taken from the representation at write time. A value written before the
        // representation changes is re-stored by setPixelRepresentationTag.
        String pixelRepresentation = getPixelRepresentation();
        if ("0".equals(pixelRepresentation)) {
            getTags().setString(Tag.SmallestImagePixelValue, VR.US, value);
        } else {
            getTags().setString(Tag.SmallestImagePixelValue, VR.SS, value);
        }
    }

    public String getLargestImagePixelValue() {
        return getTags().getString(Tag.LargestImagePixelValue, "");
    }

    public void setLargestImagePixelValue(String value) {
        if (!ModuleUtils.isEmpty(value)) {
            validateShortUnsignedShort(value, "Bad Largest Image Pixel Value");
            setLargestImagePixelValueTag(value);
        }
    }

    public void setLargestImagePixelValueTag(String value) {
        String pixelRepresentation = getPixelRepresentation();
        if ("0".equals(pixelRepresentation)) {
            getTags().setString(Tag.LargestImagePixelValue, VR.US, value);
        } else {
            getTags().setString(Tag.LargestImagePixelValue, VR.SS, value);
        }
    }

    /**
     * Re-runs every validating setter on the stored values, so each attribute is both checked and
     * rewritten with its VR. Planar Configuration (Type 1C) is skipped when absent; validate(allTags)
     * requires it when Samples Per Pixel is above 1. The first bad value throws, and the attributes
     * after it are left unchecked.
     */
    @Override
    public void validate() {
        // With no tag set there is nothing to check.
        if (ModuleUtils.isEmpty(getTags())) {
            return;
        }
        setSamplesPerPixel(getSamplesPerPixel());
        setPhotometricInterpretation(getPhotometricInterpretation());
        setRows(getRows());
        setColumns(getColumns());
        setBitsAllocated(getBitsAllocated());
        setBitsStored(getBitsStored());
        setHighBit(getHighBit());
        // Runs before the min/max setters, so their US/SS checks use a representation that has
        // just passed its own check.
        setPixelRepresentation(getPixelRepresentation());
        setSmallestImagePixelValue(getSmallestImagePixelValue());
        setLargestImagePixelValue(getLargestImagePixelValue());
        if (!ModuleUtils.isEmpty(getPlanarConfiguration())) {
            setPlanarConfiguration(getPlanarConfiguration());
        }
    }

    /**
     * For each attribute that valueIsEmptyBoth reports as empty, the validating setter is run with
     * "". For the option-list setters "" is never listed, so that call throws IODException. The
     * remaining checks are in validateContinue, and the module's tags are then merged through
     * updateWithModuleTags.
     */
    @Override
    public void validate(BaseAttributes allTags) {
        if (valueIsEmptyBoth(allTags, Tag.SamplesPerPixel)) {
            setSamplesPerPixel("");
        }
        if (valueIsEmptyBoth(allTags, Tag.PhotometricInterpretation)) {
            setPhotometricInterpretation("");
        }
        if (valueIsEmptyBoth(allTags, Tag.Rows)) {
            setRows("");
        }
        if (valueIsEmptyBoth(allTags, Tag.Columns)) {
            setColumns("");
        }
        if (valueIsEmptyBoth(allTags, Tag.BitsAllocated)) {
            setBitsAllocated("");
        }
        // If validateContinue throws, updateWithModuleTags is never reached, so allTags is left as
        // it was.
        validateContinue(allTags);
        updateWithModuleTags(allTags);
    }

    private void validateContinue(BaseAttributes allTags) {
        if (valueIsEmptyBoth(allTags, Tag.BitsStored)) {
            setBitsStored("");
        }
        if (valueIsEmptyBoth(allTags, Tag.HighBit)) {
            setHighBit("");
        }
        if (valueIsEmptyBoth(allTags, Tag.PixelRepresentation)) {
            setPixelRepresentation("");
        }
        // Only the module's own tags are tested for Planar Configuration, while Samples Per Pixel
        // is read from allTags with getInt's default 0. Example: 3 samples and no Planar
        // Configuration throws; a missing Samples Per Pixel reads as 0 and passes.
        if (valueIsEmpty(Tag.PlanarConfiguration)) {
            if (!ModuleUtils.isEmpty(allTags) && allTags.getInt(Tag.SamplesPerPixel, 0) > 1) {
                throw new IODException("Bad Image Pixel Planar Configuration, because Samples Per Pixel >1");
            }
        }
    }

    @Override
    public void clear() {
        // Removes only the eleven Image Pixel attributes and leaves the rest of the shared tag set
        // in place.
        final BaseAttributes tags = getTags();
        if (!ModuleUtils.isEmpty(tags)) {
            tags.remove(Tag.SamplesPerPixel);
            tags.remove(Tag.PhotometricInterpretation);
            tags.remove(Tag.Rows);
            tags.remove(Tag.Columns);
            tags.remove(Tag.BitsAllocated);
            tags.remove(Tag.BitsStored);
            tags.remove(Tag.HighBit);
            tags.remove(Tag.PixelRepresentation);
            tags.remove(Tag.PlanarConfiguration);
            tags.remove(Tag.SmallestImagePixelValue);
            tags.remove(Tag.LargestImagePixelValue);
        }
    }

    @Override
    public void clearEmptyTags(Attributes allTags) {
        // Only the optional min/max values are dropped when empty, first in the module tags and
        // then in allTags when one is given.
        ModuleUtils.clearEmptyTags(getTags(), Tag.SmallestImagePixelValue, Tag.LargestImagePixelValue);
        if (allTags != null){
            ModuleUtils.clearEmptyTags(allTags, Tag.SmallestImagePixelValue, Tag.LargestImagePixelValue);
        }
    }
}
