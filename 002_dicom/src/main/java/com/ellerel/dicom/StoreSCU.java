package com.ellerel.dicom;

import com.ellerel.dicom.config.ConnectionConfig;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.DicomInputHandlerReadUINoPrivate;
import com.ellerel.dicom.types.FileInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.DimseRSPHandler;
import org.dcm4che3.net.InputStreamDataWriter;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.dcm4che3.util.TagUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Store service class user
///
public class StoreSCU extends AbstractConnection< StoreSCU >
{
  private static final Logger LOG = LoggerFactory.getLogger( StoreSCU.class );
  private static final String FAILED_SEND_FILE = "Failed send file:{}";
  private final List< FileInfo > files = new ArrayList<>();
  private volatile boolean closeConnection;
  private DicomSendStatus dicomSendStatus;
  /**
   * Each handler takes the association's next message ID when created, so one is made per C-STORE.
   * The base response handling runs before onCStoreRSP reports the file status.
   */
  private final RSPHandlerFactory rspHandlerFactory = file -> new DimseRSPHandler( getAs().nextMessageID() )
  {
    @Override
    public void onDimseRSP( Association as, Attributes cmd, Attributes data )
    {
      super.onDimseRSP( as, cmd, data );
      onCStoreRSP( cmd, file );
    }
  };

  public StoreSCU( final ConnectionConfig config )
  {
    super( config );
  }

  /// Adds a file to sending list
  ///
  /// @param fileName is local file name with full path
  ///
  private void addFile( final File fileName )
  {
    if ( !ModuleUtils.fileExist( fileName ) )
    {
      throw new DicomToolServiceException( "File do not exist" );
    }
    if ( fileName.isDirectory() )
    {
      throw new DicomToolServiceException( "File is directory" );
    }
    String ts = "";
    final FileInfo info = new FileInfo( fileName );
    Attributes attributes;
    try ( DicomInputStream in = new DicomInputStream( fileName ) )
    {
      // Only the file meta information is read here and bulk data is skipped; the full dataset is
      // streamed later by sendFile.
      in.setIncludeBulkData( DicomInputStream.IncludeBulkData.NO );
      attributes = in.readFileMetaInformation();
      // The position is taken before any dataset read below, so it stays the offset where the
      // dataset starts. sendFile skips to it so the meta header is not sent.
      final long dsPos = in.getPosition();
      if ( attributes == null || !attributes.containsValue( Tag.TransferSyntaxUID ) ||
           !attributes.containsValue( Tag.MediaStorageSOPClassUID ) ||
           !attributes.containsValue( Tag.MediaStorageSOPInstanceUID ) )
      {
        // Without complete meta information, dataset attributes are read until StudyInstanceUID or
        // PixelData so the SOP UIDs can come from the dataset.
        attributes = BaseAttributes.setMissingTs( in, attributes );
        in.setDicomInputHandler( new DicomInputHandlerReadUINoPrivate() );
        in.readAttributes( attributes, -1, i -> i.tag() == Tag.StudyInstanceUID ||
                                                i.tag() == Tag.PixelData );
      }
      ts = attributes.getString( Tag.TransferSyntaxUID, "" );
      info.setTransferSyntaxUid( ts );
      info.setFmiEndPos( dsPos );
    }
    catch ( Exception e )
    {
      throw new DicomToolServiceException( "Failed to parse file:" + fileName, e );
    }
    if ( ModuleUtils.isEmpty( ts ) )
    {
      LOG.error( "Missing Transfer Syntax UID {}, {}", info, attributes );
      throw new DicomToolServiceException( "Missing Transfer Syntax UID for " + fileName );
    }
    // The meta header UID wins; the dataset SOP Class UID is only the fallback. Both missing fails
    // the file.
    final String sopClassUid = attributes.getString( Tag.MediaStorageSOPClassUID,
                                                     attributes.getString( Tag.SOPClassUID, "" ) );
    if ( ModuleUtils.isEmpty( sopClassUid ) )
    {
      LOG.error( "Missing SOP Class UID {}, {}", info, attributes );
      throw new DicomToolServiceException( "Missing SOP Class UID for " + fileName );
    }
    info.setSOPClassUid( sopClassUid );
    final String instanceUid = attributes.getString( Tag.MediaStorageSOPInstanceUID,
                                                     attributes.getString( Tag.SOPInstanceUID, "" ) );
    if ( ModuleUtils.isEmpty( instanceUid ) )
    {
      LOG.error( "Missing SOP Instance UID {}, {}", info, attributes );
      throw new DicomToolServiceException( "Missing SOP Instance UID for " + fileName );
    }
    info.setInstaceUid( instanceUid );
    setPC( sopClassUid, ts );
    files.add( info );
  }

  private void setPC( final String sopClassUid, final String ts )
  {
    final AAssociateRQ rq = getRq();
    if ( rq.containsPresentationContextFor( sopClassUid, ts ) )
    {
      // Already have this UID
      return;
    }
    // Presentation context IDs must be odd: with 0 contexts the ID is 1, with 3 it is 7. A class
    // and syntax pair already present is not added again.
    rq.addPresentationContext( new PresentationContext( rq.getNumberOfPresentationContexts() * 2 + 1,
                                                        sopClassUid, ts ) );
  }

  /// Adds files from the list to sending list
  ///
  private void addFiles( final List< String > filePaths )
  {
    // Any earlier list is dropped. A file that fails to parse is reported through the status
    // callback and skipped, so one bad file does not stop the batch. Only an empty list throws.
    files.clear();
    if ( ModuleUtils.isEmpty( filePaths ) ) throw new DicomToolServiceException( "No files to send" );
    for ( final String fileName : filePaths )
    {
      final File file = new File( fileName );
      try
      {
        addFile( file );
      }
      catch ( DicomToolServiceException e )
      {
        LOG.error( "Failed {}", file, e );
        updateFileStatus( file, e.getMessage() );
      }
    }
  }

  /// Used to send filed from queue
  ///
  public void sendFiles()
  {
    final int filesCount = files.size();
    LOG.debug( "Send files:{}", filesCount );
    int fileIndex = 0;
    // Sending stops once the association is inactive and cannot be reopened, or closeAll ran; files
    // not reached get no completion callback from this loop.
    while ( isActive() && fileIndex < filesCount )
    {
      final FileInfo info;
      synchronized ( files )
      {
        // closeAll clears the list under this lock after setting closeConnection.
        if ( closeConnection ) break;
        info = files.get( fileIndex++ );
      }
      if ( info == null ) continue;
      LOG.info( "Send file:{}", info );
      // A true result means a C-STORE was sent or its failure was handled, so a response is
      // awaited; an association dropped meanwhile is reopened for the files left.
      if ( sendFileData( filesCount, fileIndex, info ) )
      {
        waitForRSP();
        checkConnection( fileIndex, filesCount );
      }
    }
  }

  /// Sends file and handle exceptions
  ///
  /// @param filesCount is send file total count
  /// @param fileIndex is send file in files index
  /// @param info is file to send
  /// @return true if waiting for a response is required
  ///
  private boolean sendFileData( final int filesCount, final int fileIndex, final FileInfo info )
  {
    try
    {
      // closeAll sets closeConnection, which stops further sends without waiting for a response.
      if ( closeConnection || !sendFile( info ) ) return false;
    }
    catch ( SocketException e )
    {
      setUnknownExceptionMessage( e, info );

      checkConnection( fileIndex, filesCount );
    }
    catch ( InterruptedException e )
    {
      setExceptionMessage( e, info );
      // Restores the interrupt flag so the executor and query() see the interruption.
      Thread.currentThread().interrupt();
      return false;
    }
    catch ( Exception e )
    {
      setExceptionMessage( e, info );

      checkConnection( fileIndex, filesCount );
    }
    return true;
  }

  /// Save file failed exception message
  ///
  /// @param e is cause exception
  /// @param info is failed to send file
  ///
  private void setExceptionMessage( final Exception e, final FileInfo info )
  {
    String message = e.getMessage();
    LOG.error( FAILED_SEND_FILE, info, e );
    // A null message is replaced by the file's SOP class, transfer syntax, UID and size.
    if ( message == null ) message = unknownReasonMessage( info );
    updateFileStatus( info.getFileName(), "Failed to send:" + message );
  }

  /// Save file failed exception message
  ///
  /// @param e is cause exception
  /// @param info is failed to send file
  ///
  private void setUnknownExceptionMessage( final Exception e, final FileInfo info )
  {
    String message = e.getMessage();
    LOG.error( FAILED_SEND_FILE, info, e );
    // Socket failures always append the file details, even when the exception has a message.
    updateFileStatus( info.getFileName(), "Failed to send:" + message + unknownReasonMessage( info ) );
  }

  private String unknownReasonMessage( FileInfo info )
  {
    return " - Unknown reason and requires to check if file is acceptable(SOPClass=" + info.getSOPClassUid() +
           ", TransferSyntax=" + info.getTransferSyntaxUid() + ", Instance UID=" + info.getInstaceUid() +
           ", file size=" + info.getFileName().length() + ")";
  }

  /// Reopen connection if required and check active connection and if any file in a list exist for sending;
  /// never after closeAll
  ///
  /// @param fileIndex is send file in files index
  /// @param filesCount is send file total count
  ///
  private void checkConnection( final int fileIndex, final int filesCount )
  {
    if ( !closeConnection && fileIndex < filesCount &&
         !( isActiveConnection( getAs() ) && getAs().isReadyForDataTransfer() ) )
    {
      LOG.error( "Tray open closed connection to:{}->{}", getConfig().getLocalAET(), getConfig().getRemoteAET() );
      open();
    }
  }

  /// Sends a file to send
  ///
  /// @param info is file to send
  /// @return true if file sent successfully
  ///
  public boolean sendFile( final FileInfo info ) throws IOException, InterruptedException
  {
    final String cuid = info.getSOPClassUid();
    final String fileTs = info.getTransferSyntaxUid();
    final String ts = selectTransferSyntax( cuid, fileTs );
    // The file is sent only in its own transfer syntax, and only if the association accepted it
    // for this SOP class; no other syntax is tried.
    if ( !ModuleUtils.isEmpty( ts ) && ts.equals( fileTs ) )
    {
      final File f = info.getFileName();
      try ( FileInputStream in = new FileInputStream( info.getFileName() ) )
      {
        ModuleUtils.skip( in, info.getFmiEndPos() );
        getAs().cstore( cuid, info.getInstaceUid(), getPriority(), new InputStreamDataWriter( in ), fileTs,
                        rspHandlerFactory.createDimseRSPHandler( f ) );
      }
      return true;
    }
    LOG.error( FAILED_SEND_FILE, info );
    // A rejected transfer syntax is reported as a failure and no response is awaited.
    updateFileStatus( info.getFileName(), "Failed to send: " + getResponseResult( getAs(), fileTs, cuid ) );
    return false;
  }

  /// Selects from the association accepted transfer syntaxes the one of the file for specific object class ID
  ///
  /// @param cuid is object classes UID
  /// @param filets is file transfer syntax
  /// @return transfer syntax id or empty string if not accepted
  ///
  private String selectTransferSyntax( final String cuid, final String filets )
  {
    final Set< String > tss = getAs().getTransferSyntaxesFor( cuid );
    return tss.contains( filets ) ? filets : "";
  }

  public FileInfo getFileInfoByFile( final File file )
  {
    for ( final FileInfo info : files )
    {
      // Matches by File equality and returns the first match; an unknown file yields null.
      if ( info.getFileName().equals( file ) ) return info;
    }
    return null;
  }

  ///                        Call back methods
  ///**********************************************************************************************
  ///

  /// Handles C-STORE response status.
  ///
  /// Warning statuses B000H, B006H and B007H are treated as success and only logged as warnings.
  ///
  public void onCStoreRSP( final Attributes cmd, final File file )
  {
    final FileInfo info = getFileInfoByFile( file );
    // A missing Status reads as -1, which lands in the failure branch.
    final int status = cmd.getInt( Tag.Status, -1 );
    if ( LOG.isDebugEnabled() )
      LOG.debug( "cmd:{} Status:{}H, info:{}", cmd, TagUtils.shortToHexString( status ), info );
    // A response for a file no longer in the list, as after closeAll clears it, is only logged; the
    // file is the caller's and stays on disk.
    if ( info == null )
    {
      LOG.error( "Response for unknown file:{}", file );
    }
    else if ( status == 0 )
    {
      updateFileStatus( info.getFileName() );
    }
    else if ( status == 0xB000 || status == 0xB006 || status == 0xB007 )
    {
      updateFileStatus( info.getFileName() );
      if ( LOG.isWarnEnabled() )
        LOG.warn( "WARNING: Received C-STORE-RSP with Status {}H for {}", TagUtils.shortToHexString( status ), info );
    }
    else
    {
      updateFileStatus( info.getFileName(),
                        "Received C-STORE-RSP with Status " + TagUtils.shortToHexString( status ) + "H" );
    }
  }

  /// It is called from task executor to run files sending
  ///
  public void runQuery()
  {
    // The device gets fresh executors for each run. The finally block closes the association and
    // shuts both down even when open or sending throws.
    final ExecutorService executorService = Executors.newSingleThreadExecutor();
    final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
    getDevice().setExecutor( executorService );
    getDevice().setScheduledExecutor( scheduledExecutorService );
    try
    {
      open();
      sendFiles();
    }
    finally
    {
      closeAssociation();
      executorService.shutdown();
      scheduledExecutorService.shutdown();
    }
  }

  /// It is called to stop sending other files and delete list of files
  ///
  public void closeAll()
  {
    closeConnection = true;
    closeAssociation();
    synchronized ( files )
    {
      files.clear();
    }
  }

  /// Starts file(s) processing and sending to the server
  ///
  /// @param filePaths is file names, with full path, to send
  /// @param dicomSendStatus is, if not null, on file complete notification handler
  ///
  public void query( final List< String > filePaths, final DicomSendStatus dicomSendStatus )
  {
    query( filePaths, dicomSendStatus, 0 );
  }

  /// Starts file(s) processing and sending to the server
  ///
  /// @param filePaths is file names, with full path, to send
  /// @param dicomSendStatus is, if not null, on file complete notification handler
  /// @param milliseconds is user operation time out, 0 or less waits without time limit
  ///
  public void query( final List< String > filePaths, final DicomSendStatus dicomSendStatus, final long milliseconds )
  {
    closeConnection = false;
    final long timeout;
    // Negative timeouts become 0, meaning wait without limit.
    if ( milliseconds < 0 ) timeout = 0;
    else timeout = milliseconds;
    this.dicomSendStatus = dicomSendStatus;
    addFiles( filePaths );
    final ExecutorService taskExecutor = getTaskExecutor();
    // The caller blocks until sending ends or the timeout expires. A timeout lands in the generic
    // catch and is rethrown wrapped.
    final Future< ? > future = taskExecutor.submit( this::runQuery );

    try
    {
      if ( timeout > 0 ) future.get( timeout, TimeUnit.MILLISECONDS );
      else future.get();
      // Every path closes the association, clears the list and closes the task executor.
      closeAll();
      ServiceUtils.closeExecutor( taskExecutor, timeout );
    }
    catch ( InterruptedException e )
    {
      closeAll();
      ServiceUtils.closeExecutor( taskExecutor, timeout );
      Thread.currentThread().interrupt();
      throw new DicomToolServiceException( ServiceUtils.getExceptionMessage( e ), e );
    }
    catch ( final Exception e )
    {
      closeAll();
      ServiceUtils.closeExecutor( taskExecutor, timeout );
      throw new DicomToolServiceException( ServiceUtils.getExceptionMessage( e ), e );
    }
  }

  @Override
  public void close()
  {
    // Stops sending and clears the list before the base connection closes.
    closeAll();
    super.close();
  }

  private void updateFileStatus( final File fileName )
  {
    updateFileStatus( fileName, "" );
  }

  private void updateFileStatus( final File fileName, final String error )
  {
    // Notifies only when a handler is set and the file name is not empty; an empty error means the
    // file was stored.
    if ( dicomSendStatus != null && !ModuleUtils.isEmpty( fileName ) ) dicomSendStatus.onFileComplete( fileName, error );
  }

  public interface DicomSendStatus
  {
    /// Called when file processing is completed
    ///
    /// @param fileName is processed file name
    /// @param error is provides error message if file was not sent
    ///
    void onFileComplete( File fileName, String error );
  }

  public interface RSPHandlerFactory
  {
    DimseRSPHandler createDimseRSPHandler( File file );
  }
}
