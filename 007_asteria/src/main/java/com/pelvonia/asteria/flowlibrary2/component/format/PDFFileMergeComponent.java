/*
 * Merges the PDF files whose paths are the first field of each input record into one destination
 * file named by the To property, resolving every path through the HomeDirectory settings. execute
 * first resolves the destination, refusing an existing file unless overwrite is allowed and
 * creating its parent folders. It then collects the sources in record order and stops if one is
 * missing. PDFMergerUtility writes the result with document information and XMP metadata built
 * from Title, Subject and Creator. The result is reloaded and, when its open action is a go-to
 * kind, that action is replaced by a fit-width view of the first page. Finally the input stream is
 * passed on.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecord;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.value.Value;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDDestinationOrAction;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionEmbeddedGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionRemoteGoTo;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.DublinCoreSchema;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.schema.XMPBasicSchema;
import org.apache.xmpbox.type.BadFieldValueException;
import org.apache.xmpbox.xml.XmpSerializer;

/**
 * This component merges multiple pdf files into one.
 * </br>
 *
 */
public class PDFFileMergeComponent extends SimpleComponent {

  /**
   * The name returned by getComponentName.
   */
  public static final String COMPONENT_NAME = "PDFFileMerge";

  // Property names.
  private static final String PROP_TO = "To";
  private static final String PROP_HOME_DIRECTORY = "HomeDirectory";
  private static final String PROP_ALLOW_ABSOLUTE = "AllowAbsolute";
  private static final String PROP_ALLOW_UPDIR = "AllowUpDir";
  private static final String PROP_TITLE = "Title";
  private static final String PROP_SUBJECT = "Subject";
  private static final String PROP_CREATOR = "Creator";
  private static final String PROP_ALLOW_OVERWRITE = "AllowOverwrite";
  private static final String PROP_FILE_NOT_FOUND_EXCEPTION = "FileNotFoundException";
  private static final String PROP_FILE_ALREADY_EXIST_EXCEPTION = "FileAlreadyExistException";

  // Error messages
  private static final String ERROR_SOURCE_FILE_NOT_FOUND = "1";
  /**
   * Message codes for ComponentExceptionByMessageCode: source missing, destination exists, merge
   * failed, and parent folder not creatable.
   */
  private static final String ERROR_DEST_FILE_ALREADY_EXIST = "2";
  private static final String ERROR_CANNOT_MERGE = "3";
  private static final String ERROR_CANNOT_CREATE_DIRECTORIES = "4";

  // Error exit codes
  private static int STATE_SOURCE_FILE_NOT_FOUND = 1;
  /**
   * Exit states tied to the two exception properties below and passed with the matching
   * exceptions.
   */
  private static int STATE_DEST_FILE_ALREADY_EXIST = 2;

  // Main memory limit for merging, in MiB
  private static final long DEFAULT_MAX_MEMORY_MIB  = 100L;

  // Members.
  private ExceptionProperty _propFileNotFoundException = 
      new ExceptionProperty(PROP_FILE_NOT_FOUND_EXCEPTION, STATE_SOURCE_FILE_NOT_FOUND);
  private ExceptionProperty _propFileAlreadyExistException = 
      new ExceptionProperty(PROP_FILE_ALREADY_EXIST_EXCEPTION, STATE_DEST_FILE_ALREADY_EXIST);
  private StringProperty _propTo = new StringProperty(PROP_TO, true, true);
  private PathResolverProperty _propHomeMode = 
      new PathResolverProperty(PROP_HOME_DIRECTORY, "Relative");
  private BooleanProperty _propAllowAbsolute = new BooleanProperty(PROP_ALLOW_ABSOLUTE, false,  false, true);
  private BooleanProperty _propAllowUpDir    = new BooleanProperty("AllowUpDir", false, false,  true);
  private StringProperty _propTitle = new StringProperty(PROP_TITLE, false, true);
  private StringProperty _propSubject = new StringProperty(PROP_SUBJECT, false, true);
  private StringProperty _propCreator = new StringProperty(PROP_CREATOR, false, true);
  private BooleanProperty _propAllowOverwrite = new BooleanProperty(PROP_ALLOW_OVERWRITE, false, true, true);

  /**
   * @see com.pelvonia.asteria.flowlibrary2.component.ComponentBase#ComponentBase()
   */
  public PDFFileMergeComponent() {

    // Takes exactly one input link, which execute reads as a record stream.
    getInputConnector().setAcceptLinkCount(1);
    getInputConnector().setAcceptType(16);
    getInputConnector().setAcceptContainer(false);
    getOutputConnector().setAcceptType(16);

    registerProperty(new Property[] {
        _propFileNotFoundException, 
        _propFileAlreadyExistException});
    registerProperty(
        new Property[] {
            _propTo,
            _propHomeMode,
            _propAllowAbsolute,
            _propAllowUpDir});
    registerProperty(
        new Property[] {
            _propTitle,
            _propSubject,
            _propCreator});
    registerProperty(_propAllowOverwrite);
  }

  public String getComponentName() {
    return COMPONENT_NAME;
  }

  public String getLicenseStr(){
      return "plan-coreplus";
  }

  /**
   * @see com.pelvonia.asteria.flowlibrary2.component.ComponentBase#init(com.pelvonia.asteria.flowengine2.execute.ExecuteContext)
   */
  public void init(ExecuteContext context) throws FlowException {
    // Both the destination and every source are resolved through _propHomeMode, so these flags
    // must be copied before execute.
    _propHomeMode.setAllowAbsolute(_propAllowAbsolute.booleanValue());
    _propHomeMode.setAllowUpDir(_propAllowUpDir.booleanValue());
  }

  /**
   * Merges the pdf files listed in the input records into the destination file.
   *
   * @param context The execution context
   * @throws FlowException
   */
  public boolean execute(ExecuteContext context) throws FlowException {

    // Resolving the destination first means an overwrite conflict or folder failure stops the
    // component before any input record is read.
    File destPdfFile = getDestPdfFile(context);
    List<File> srcPdfFileList = new ArrayList<File>();
    // The cast assumes the input stream holds records.
    com.pelvonia.asteria.flowlibrary2.stream.Record record = ((StreamDataRecord) getInputConnector().getStream()).getRecord();

    // A stream with no records is reported as a missing source, with the message "No Input Files".
    if (record == null) {
      throw new ComponentExceptionByMessageCode(this, ERROR_SOURCE_FILE_NOT_FOUND,  "No Input Files", STATE_SOURCE_FILE_NOT_FOUND);
    }

    // Walks the linked records in order. With records "a.pdf" then "b.pdf", the pages of a come
    // first in the output, because sources are added in this order.
    while (record != null) {
      Value filePath = record.getValue(0);
      File srcFile = _propHomeMode.getFile(context, filePath.strValue());
      // One missing source aborts the whole merge before the output is opened, although the
      // destination's parent folders may already have been created.
      if (!srcFile.exists()) {
        throw new ComponentExceptionByMessageCode(this, ERROR_SOURCE_FILE_NOT_FOUND,
            srcFile.getAbsolutePath(), STATE_SOURCE_FILE_NOT_FOUND);
      }
      if (context.isDebugInfoEnabled()) {
        context.debugInfo(srcFile.getAbsolutePath());
      }
      srcPdfFileList.add(srcFile);

      record = record.nextRecord();
    }
    // merge
    try (COSStream cosStream = new  COSStream()) {
      PDFMergerUtility mergeUtil = new PDFMergerUtility();

      for(File f : srcPdfFileList) {
        mergeUtil.addSource(f);
      }

      // Title, Subject and Creator go both into the document information dictionary and into the
      // XMP metadata.
      mergeUtil.setDestinationDocumentInformation(createDocumentInformation());
      // The metadata is written into cosStream, which stays open until the outer try ends and so
      // outlives the merge.
      mergeUtil.setDestinationMetadata(createPDMetadata(cosStream));
      // CREATE with TRUNCATE_EXISTING replaces an existing destination; this point is reached for
      // an existing file only when AllowOverwrite is true.
      try (BufferedOutputStream bo = new BufferedOutputStream(Files.newOutputStream(destPdfFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING))) {
        mergeUtil.setDestinationStream(bo);
        // Memory use is capped by createMemoryUsageSetting.
        mergeUtil.mergeDocuments(createMemoryUsageSetting());
      }
      // Set the first page as the first displayed page in catalog
      try (PDDocument outputDocument = PDDocument.load(Files.readAllBytes(destPdfFile.toPath()))) {
        PDDocumentCatalog catalog = outputDocument.getDocumentCatalog();
        PDDestinationOrAction openAction = catalog.getOpenAction();
        // Other open action types, or none at all (instanceof is false for null), leave the file
        // as merged and it is not saved again.
        if (openAction instanceof PDActionGoTo ||
            openAction instanceof PDActionEmbeddedGoTo ||
            openAction instanceof PDActionRemoteGoTo ||
            openAction instanceof PDDestination) {
          PDPage targetPage = outputDocument.getPage(0);
          PDPageFitWidthDestination dest = new PDPageFitWidthDestination();
          dest.setPage(targetPage);
          PDActionGoTo newAction = new PDActionGoTo();
          newAction.setDestination(dest);
          // The open action becomes the fit-width destination for page index 0.
          catalog.setOpenAction(dest);
          outputDocument.save(destPdfFile);
        }
      }
    }
    catch(IOException | TransformerException | BadFieldValueException e){

        // Any I/O, transform or XMP error becomes code 3 with the cause attached; a partly written
        // destination file may remain.
        FlowException fe = new ComponentExceptionByMessageCode(this, ERROR_CANNOT_MERGE);
        fe.setOriginalException(e);

        throw fe;
    }

    // put stream in ready-to-passStream state
    passStream();

    // Always true, so the component never requests loop execution.
    return true;
  }

  private File getDestPdfFile(ExecuteContext context) throws FlowException {
    File f = _propHomeMode.getFile(context, _propTo.strValue());
    // The existence check happens here, before any folders are created.
    if (f.exists() && !_propAllowOverwrite.booleanValue()) {
      throw new ComponentExceptionByMessageCode(this, ERROR_DEST_FILE_ALREADY_EXIST, 
              f.getAbsolutePath(), STATE_DEST_FILE_ALREADY_EXIST);
    }

    File parentFolder = f.getParentFile();
    try {
      // Does nothing when the folders already exist; failure, for example when part of the path is
      // a regular file, becomes code 4.
      Files.createDirectories(parentFolder.toPath());

      return f;
    } catch (IOException e) {
      FlowException fe = new ComponentExceptionByMessageCode(this, ERROR_CANNOT_CREATE_DIRECTORIES, parentFolder.getAbsolutePath());
     fe.setOriginalException(e);

     throw fe;
    }

  }

  /**
   * Empty properties leave the matching entries unset instead of storing empty strings.
   */
  private  PDDocumentInformation createDocumentInformation() {
    PDDocumentInformation info = new PDDocumentInformation();

    String s;
    if (!StringUtil.isEmpty(s = _propCreator.strValue())) {
      info.setCreator(s);
    }
    if (!StringUtil.isEmpty(s = _propTitle.strValue())) {
      info.setTitle(s);
    }
    if (!StringUtil.isEmpty(s = _propSubject.strValue())) {
      info.setSubject(s);
    }
    return info;
  }

  private PDMetadata createPDMetadata(COSStream cosStream) throws IOException, TransformerException, BadFieldValueException {

    // Create a new metatdata stream.
    XMPMetadata xmpMetadata = XMPMetadata.createXMPMetadata();

    // Creating PDF/A identification schema
    PDFAIdentificationSchema pdfaSchema = xmpMetadata.createAndAddPDFAIdentificationSchema();
    // Marks the metadata as PDF/A part 1, conformance level B.
    pdfaSchema.setPart(1);
    pdfaSchema.setConformance("B");
    // Ceating Dublin Core schema
    DublinCoreSchema dcSchema = xmpMetadata.createAndAddDublinCoreSchema();
    String s;
    if (!StringUtil.isEmpty(s = _propCreator.strValue())) {
      // Creator is added to the Dublin Core creator list, and Subject below is stored as the
      // Dublin Core description.
      dcSchema.addCreator(s);
    }
    if (!StringUtil.isEmpty(s = _propTitle.strValue())) {
      dcSchema.setTitle(s);
    }
    if (!StringUtil.isEmpty(s = _propSubject.strValue())) {
      dcSchema.setDescription(s);
    }

 // Creating Adobe XMP Basic Schema. Which contains date manipulations like creation-date, modification-date,
 // metadata-date etc.
 XMPBasicSchema basicSchema = xmpMetadata.createAndAddXMPBasicSchema();
 // One Calendar instance is used, so the create, modify and metadata dates are identical.
 Calendar now = Calendar.getInstance();
 basicSchema.setCreateDate(now);
 basicSchema.setModifyDate(now);
 basicSchema.setMetadataDate(now);
 // XMP is serialized into a byte buffer and then copied into cosStream's output stream. That
 // stream is closed when this try exits, after the PDMetadata is built but before the caller uses
 // it.
 try(ByteArrayOutputStream xmpOutputStream = new ByteArrayOutputStream();
     OutputStream cosXmpStream = cosStream.createOutputStream();) {
    XmpSerializer serializer = new XmpSerializer();
    // The true argument wraps the XML in an XMP packet header and trailer.
    serializer.serialize(xmpMetadata, xmpOutputStream, true);

    // Write the serialized metadata into the COS stream
    cosXmpStream.write(xmpOutputStream.toByteArray());

    return new PDMetadata(cosStream);
  }
}

  private MemoryUsageSetting createMemoryUsageSetting() {
    // 100 MiB is 100 × 1024 × 1024 = 104,857,600 bytes of main memory; a mixed setting spills to
    // temporary files beyond that.
    return MemoryUsageSetting.setupMixed(DEFAULT_MAX_MEMORY_MIB * 1024L * 1024L);
  }
}
