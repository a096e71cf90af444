/*
 * Runs a patient-level DICOM C-FIND and returns each matched item parsed into PatientData; the
 * constructor sets the patient keys, and getQueryResult picks a model if none is set before
 * running the inherited query.
 */
package com.ellerel.dicom;

import com.ellerel.dicom.config.ConnectionConfig;
import com.ellerel.dicom.types.PatientData;

import java.util.List;

import org.dcm4che3.data.Attributes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Class to search a patient
///
public class PatientQuery extends AbstractQuery< PatientData, PatientQuery >
{
  private static final Logger LOG = LoggerFactory.getLogger( PatientQuery.class );

  public PatientQuery( final ConnectionConfig config )
  {
    super( config );
    setAttributes( QueryLevel.PATIENT_KEYS );
  }

  @Override
  public PatientData parse( final Attributes item )
  {
    return QueryLevel.parsePatient( item );
  }

  @Override
  public List< PatientData > getQueryResult()
  {
    if ( isActive() ) throw new DicomToolServiceException( "Find patient root query in progress" );

    // Patient root is chosen only when no information model has a presentation context yet, so a
    // model set earlier is kept.
    if ( !getCfind().hasPcAnyModel( InformationModel.values() ) )
    {
      setInformationModel( InformationModel.PATIENT_ROOT, CFind.IVR_LE_FIRST );
    }
    final List< PatientData > result = super.getQueryResult();
    LOG.debug( "Find Patient result size:{}", result.size() );
    return result;
  }
}
