package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.InstanceStartupDA;
import oracle.rat.tfa.db.OracleJdbc;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.singletons.MatchDates;
import oracle.rat.tfa.singletons.MatchFileTypes;
import oracle.rat.tfa.type.DateFormatType;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.type.FileType;
import oracle.rat.tfa.util.DateSearchResult;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.FileList;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RandomFileReader;
import oracle.rat.tfa.util.TimeZoneUtil;

/** *******************************************************************
 * The FileEntity class is the core class for the
 * TFA project. It provides a representation of a log file
 * stored on disk which will be accessed by TFA.
 *********************************************************************/
@Entity(version = 6)
public class FileEntity

{
	/**
	 * The absolute path is the primary key, so the store holds one entity per path. equals and
	 * hashCode use the same field to stay consistent with it.
	 */
	@PrimaryKey
	private String fileName;

	/**
	 * Indexed so entities can be looked up by component. Many files may share one component.
	 */
	@SecondaryKey(relate = Relationship.MANY_TO_ONE)
	private String component;

	private Long fileSize;
	private String shortName;
	private Date lastModified;
	private int numberOfLines;
	private Date firstTimestamp;
	private Date lastTimestamp;
	/**
	 * -1 means no timestamp line has been located yet.
	 */
	private int samplingRowNumberFirst = -1;
	private int samplingRowNumberLast = -1;
	// The number of lines used for determining the line number for the last
	// timestamp of the file
	private int samplingSize = -1;

	private Host hostInfo;  // here to identify file on differnt node or locationps

	private String database;
	private String instance;
	private String cluster;
	private String baseDirectory; // base directory of the file
	private Boolean analysisStarted = false;
	// timestamp value set when marked for analysis
	private Date analysisTimestamp;
	public String datePattern;

	// SR Number associated with this file.
	public String srNumber;

	// set once a trimmed copy of this file has been created
	public boolean isTrimFile = false;

	private List<Integer> timestampOffset;

	private String category;

	// File Type as Determined in FileType.java
	private String type; // filetype

	private String alsoCollectFor;

	/**
	 * -1 means the next backward read starts from the end of the file. Any other value is the
	 * offset where the previous read stopped.
	 */
	long curPos = -1; // beginning offset at which to perform tail call.
	private String hostName; // for display
	private boolean useDfOnly = false;
	private long keepHeaderLines = 0;

	/***************** methods **************************/

	public FileEntity() 
	{
	}

	public FileEntity( File file )
	{
		// Taking the absolute path makes the key independent of the working directory.
		fileName = file.getAbsolutePath();
		shortName = file.getName();
		fileSize = file.length();
		lastModified = new Date( file.lastModified() );

		hostInfo = new Host( );
		// The host name is cached at construction so getHostname does not need to query Host
		// again.
		hostName = hostInfo.getHostname().trim();

		DirectoryMappingType dmt = DirectoryMappings.getInstance()
				.lookForDirectory( fileName );

		// Directory-mapped fields are filled only when the path matches a known directory.
		// Otherwise they stay null and appear as "null" in the XML dump.
		if ( dmt != null )
		{
			baseDirectory = dmt.directoryPath;
			database = dmt.database;
			cluster = dmt.cluster;
			instance = dmt.instance;
			srNumber = dmt.srNumber;
		}

	}

	public void setFileName( String name )
	{
		fileName = name;
	}

	public void setFileSize( Long size )
	{
		fileSize = size;
	}

	public void updateFromFile( File file )
	{
		fileSize = file.length();
		lastModified = new Date( file.lastModified() );
	}

	public String getFileName()
	{
		return fileName;
	}

	public Long getFileSize()
	{
		return fileSize;
	}

	public Date getLastModified()
	{
		return lastModified;
	}

	public void setNumberOfLines( int lines )
	{
		numberOfLines = lines;
	}

	public int getNumberOfLines()
	{
		return numberOfLines;
	}

	/**
	 * The year comes from lastModified in the default time zone, not from any timestamp inside the
	 * file.
	 */
	public int getFileYear()
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime( lastModified );
		return cal.get( Calendar.YEAR );
	}

	public synchronized Date getAnalysisTimestamp()
	{
		return analysisTimestamp;
	}

	public synchronized void setAnalysisTimestamp( Date timestamp )
	{
		analysisTimestamp = timestamp;
	}

	/*******************************************************************
	 * Returns a Boolean indicating whether analysis has been started yet
	 ********************************************************************/

	public synchronized Boolean getAnalysisStarted()
	{
		return analysisStarted;
	}

	/****************************************************************************
	 * Internal method used to indicate that analysis has started for this file
	 *****************************************************************************/

	public synchronized void setAnalysisStarted()
	{
		analysisStarted = true;
	}

	/**************************************************************
	 * Indicates if we will realtime tail this file. If this is a non-XML
	 * alert log file, then we will do the RealTime Tail
	 **************************************************************/

	public synchronized Boolean isRealTimeTail()
	{
		// Unlike isAlertLog, this check also excludes types containing lowercase "xml".
		if ( type != null && getType().contains( "Alert" )
		&& !getType().contains( "XML" ) && !getType().contains( "xml" ) )
		{
			return true;
		}

		return false;
	}

	/**************************************************************
	 * Indicates whether this file is a non-XML alert log.
	 **************************************************************/

	public synchronized Boolean isAlertLog()
	{
		if ( ( getType() != null ) && getType().contains( "Alert" ) && !getType().contains( "XML" ) )
		{
			return true;
		}

		return false;
	}

	/*******************************************************************
	 * Looks through the top of the file
	 * to find the lowest date value. Stores this date internally, but does
	 * not return it directly. Call getFirstTime() to obtain the date.
	 *********************************************************************/
	public void lookForFirstTimestamp(boolean sinceLastPurge)

	{
		boolean archiveFile = false;
		// .tar and .zip archives are not scanned, so firstTimestamp and samplingRowNumberFirst
		// keep their previous values.
		if ( fileName.endsWith( ".tar" ) || fileName.endsWith( ".zip" ) )
			archiveFile = true;
		if ( archiveFile == false )
		{
			MatchDates md = MatchDates.getInstance();
			DateSearchResult dateSearchResult;
			int counter = 0;
			boolean found = false;
			BufferedReader in;
			try
			{
				in = new BufferedReader( new FileReader( fileName ) );
	
				String str;
				DateFormatType dft = null;
				// At most 1000 non-blank lines are examined. Blank lines do not count towards the
				// limit, so samplingRowNumberFirst is the position among non-blank lines only.
				while ( ( str = in.readLine() ) != null  && found == false )
				{
					str = str.trim();
					if (str.length() > 0)
					{
						//should not look beond first 1000 records looking for first timestamp
						if (++counter > 1000)
							break;
						// Lines containing "Version:" are skipped, but they still count towards
						// the 1000-line limit.
						if (str.contains("Version:") == false  )
						{
							if ( dft != null){
								dateSearchResult = md.searchReuseFormat( str, dft );
							} else {
								if (sinceLastPurge)
								   dateSearchResult = md.searchForDate(str, this, sinceLastPurge);
								else
								   dateSearchResult = md.searchForDate(str, this);
								if (dateSearchResult != null){
									 dft = dateSearchResult.getDft();
								}
							}
	
							if ( dateSearchResult != null ){ 
								firstTimestamp = dateSearchResult.getDateFound();
	
								Output.printTrace(
										"String for which first timestamp was found : " + str + 
										" and first timestamp : " + firstTimestamp, 3);
	
	
								// Check to see that we've set a valid firstTimestamp.
								// As soon as we see one, we're done analyzing.
								try
								{
									String fts = firstTimestamp.toString();
									// The found flag is set only after toString() succeeds. A
									// result with a null date therefore leaves the scan running on
									// the next line.
									samplingRowNumberFirst = counter;
									found = true;
								}
								catch (Exception ex)
								{
									// do nothing
								}
							}
						}
					}
				}
	
				in.close();
			} catch ( IOException e )
			{
				// Problem opening the file.
			}
		}
	}

	/** *******************************************************************
	 * Finds and returns the last <nol> lines in the specified file. Differs from
	 * FileHelper.tail() in that any call to this method
	 * picks up where the previous call left off.
	 *
	 * @param fname
	 *            Path of the file from which to tail
	 * @param nol
	 *            Number of lines to tail
	 * @param cs
	 *            chunkSize to read within file
	 **********************************************************************/

	private Vector tail(String fname, int nol, int cs)
	{
		try {
			final RandomAccessFile raf = new RandomAccessFile(fname, "r");
			final Vector  lines = new Vector();
			long chunkSize = cs;
			byte[] chunk;   //this is the size of each chunk read
			          // set the initial position to the last character;
			if (curPos == -1)
			  curPos =   raf.length() - 1;

			// curPos is the exclusive end of the region still unread and is kept in the entity
			// between calls. -1 means start from the end of the file. Each call therefore
			// continues backwards from where the previous one stopped, until it reaches offset 0.
			while(true){
				long fromPos = curPos - chunkSize;
				// Near the start of the file, everything from offset 0 up to curPos is read as one
				// final chunk and curPos becomes 0. Later calls then keep returning this start
				// region until the caller resets curPos.
				if ( fromPos  <= 0  ){
					// reached the start of the file, read whatever is left
					raf.seek(0);
					chunk = new byte[(int)curPos];
					raf.readFully(chunk);
					FileHelper.parseLinesFromLast(chunk,nol,lines);
					curPos = 0;
					break;
				}
				raf.seek(fromPos);
				chunk = new byte[(int)chunkSize];
	            try {
	            	raf.readFully(chunk);
	            } catch (EOFException ex) {
		          Output.printTrace("curPos: " + curPos + " fromPos: " + fromPos + " chunkSize: "
		                + chunkSize + " fileName: " + fname + " fileSize: " + raf.length(), 3);
					 ex.printStackTrace();
	            }

				// A chunk that is not valid ASCII is not parsed. curPos moves back by chunkSize
				// minus the offset that getCurrentPosition reports, so the next read ends at that
				// offset rather than at fromPos.
				if (FileHelper.isValidASCII(chunk)){
					curPos = fromPos;  
	                if ( FileHelper.parseLinesFromLast(chunk,nol,lines))
					  break;
				}
				else {
					 long currentPosition = FileHelper.getCurrentPosition(chunk);
					 curPos = curPos - ( chunkSize -  currentPosition);
				}

			}

			raf.close();
			return lines;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/***********************************************************************
	 * Looks through the end of the file
	 * to find the highest date value. Stores this date internally, but does
	 * not return it directly. Call getLastTime() to obtain the date. If
	 * no date is found, sets the date to the lastModified date or the
	 * first timestamp, whichever is later.
	 **********************************************************************/
	public void setLastTimestamp(boolean sinceLastPurge)
	{
		MatchDates md = MatchDates.getInstance();
		DateSearchResult dateSearchResult;
		Date datefound = null;
		// The file is tailed 10 lines at a time, up to about 1000 lines, and the scan stops at the
		// first line that yields a date.
		final int nol = 1000;
		int chunkSize = 1000;
		int linesProcessed = 0;
		final int tailCount = 10;
		while( linesProcessed <= nol &&  datefound == null ){
			Output.printTrace("Tailing file : " + fileName + " with cursor at : " + curPos, 3);
			Vector fileLines =  tail(fileName,tailCount,chunkSize);
			linesProcessed += tailCount;

			for (Enumeration<String> e = fileLines.elements(); e.hasMoreElements();) {
				String str = e.nextElement();
				dateSearchResult = null;
				if (sinceLastPurge)
				    dateSearchResult = md.searchForDate(str, this, sinceLastPurge);
				else
				    dateSearchResult = md.searchForDate(str, this);
				if ( dateSearchResult != null ) {
					datefound = dateSearchResult.getDateFound();
					break;
				}
			}
		}

		// curPos is reset to -1 after the search so the next tail-based scan of this entity starts
		// again from the end of the file.
		Output.printTrace(
		"Out of while loop with cursor at : " + curPos +  " lastTime : " + datefound + " linesProcessed : " + linesProcessed   ,
			3);
		// resetting the cursor position for the next tail call
		curPos = -1;

		// With no date in the tail, the later of lastModified and firstTimestamp is used. Both
		// must be non-null at this point.
		if ( datefound == null ) {

			// choose last file modification time or first timestamp
			// whichever is latest
			if ((lastModified.after( firstTimestamp )) ) { 	
				 Output.printTrace(
						 "Setting the lastTimestamp to lastModified : " + lastModified,
							3);
				datefound = lastModified;

			}
			else {//lastModified can be < firstTimestamp for file that is recycled
				  // so set LastTimestamp to firstTimestamp
				 Output.printTrace(
						 "Setting the lastTimestamp to firstTimestamp",
					3); 
				datefound = firstTimestamp;
			}
		}
		lastTimestamp = datefound;

	}

	/**********************************************************************
	 * Looks through the end of the file
	 * to find the highest date value. Stores this date internally, but does
	 * not return it directly. Call getLastTime() to obtain the date.
	 *
	 * If file is very large, then the search to find last timestamp will
	 * try iterations of the last 10 lines, then 1%, 10%, 25%, 50% and finally
	 * all lines of the file.
	 *********************************************************************/
	public void lookForLastTimestamp()
	{

		// An empty file has no timestamp
		if ( fileSize == 0 ){
			return ;
		}
		String str;

		Date datefound = null;
		int counter = 0;
		// These use integer division, so Math.round sees a value that is already whole. For
		// example, 50000 lines give steps of 500, 5000, 12500, 25000 and 50000.
		int maxNLines1 = Math.round(numberOfLines / 100);
		int maxNLines10 = Math.round(numberOfLines / 10);
		int maxNLines25 = Math.round(numberOfLines / 4);
		int maxNLines50 = Math.round(numberOfLines / 2);
		int maxNLines100 = numberOfLines;

		// Use small iterations of 10 lines at start of search to reduce cost of lookup,
		// then increase to 1%

		boolean found = false;
		boolean doSearch = true;
		MatchDates md = MatchDates.getInstance();
		DateSearchResult dateSearchResult;
		// Files under 2000 lines are searched whole in a single pass. maxNLines then equals
		// maxNLines100, so a miss ends the search.
		int maxNLines;
	    if (numberOfLines < 2000)
		    maxNLines = numberOfLines;
	
		else
		   maxNLines = 10;

		DateFormatType dft = null;
		// The format found on the first dated line is reused on later lines and later passes, so
		// only the first match pays for a full pattern search.
		while( datefound == null && doSearch){
			try{
				Vector lastNlines = FileHelper.tail(fileName, maxNLines);

				Output.printTrace("For file : " + fileName + " lastNLines : " + lastNlines.capacity() + " last : " + lastNlines.lastElement() + " first : " + lastNlines.firstElement(), 3);

				for (Enumeration<String> e = lastNlines.elements(); e.hasMoreElements() && found == false;) {

					str = e.nextElement();
						counter++;
					if ( dft != null) {
						dateSearchResult = md.searchReuseFormat( str, dft );
					}
					else {
						dateSearchResult = md.searchForDate(str, this);
						if (dateSearchResult != null){
							 dft = dateSearchResult.getDft();
						}
					}

					if ( dateSearchResult != null ){ 
						// A date earlier than firstTimestamp is skipped and the scan moves to the
						// next line. This keeps a truncated or recycled log from reporting a stale
						// date as its end. firstTimestamp must already be set here, or before()
						// throws and the pass is abandoned.
						Date candidate = dateSearchResult.getDateFound();

						// If we get a timestamp that comes before the firstTimestamp, continue 
						// to next record; if incomplete log, lastTimestamp can be
						// garbage from beginning of file
						if (candidate.before(firstTimestamp) )     {
							 Output.printTrace("Found a timestamp before firstTimestamp : " + candidate + " firstTimestamp: " + firstTimestamp, 3);
							 continue;
						}
						 else {
							datefound = candidate;
										
					       if ( datefound != null ){
							     Output.printTrace("String for which lastTimestamp was found : " + str + " for fileName : " + fileName, 3);
								 // counter keeps growing across widening passes because each pass
								 // re-reads the tail from the end. The stored row number therefore
								 // counts lines examined over all passes, and samplingSize records
								 // the tail size of the pass that succeeded.
								 lastTimestamp = datefound;	
								   
								 // remember the line number and the number of lines searched
								 samplingRowNumberLast = counter;
								 samplingSize = maxNLines;
								 found = true;
							}
						 }
					} 
				}
			}catch (Exception e) {
					e.printStackTrace();

			}

			if ( datefound == null )  {

				 // The search widens from 10 lines to 1%, 10%, 25%, 50% and then all lines. The
				 // chain matches the current size against each step in order. Once the whole file
				 // has been searched, doSearch stops the loop; that is tested first because a file
				 // under 2000 lines, searched whole at once, can have steps that coincide (10 lines
				 // give 0, 1, 2, 5 and 10) and would otherwise go round again.
				 if ( maxNLines == maxNLines100)
				 	doSearch = false;
				 else
				 if ( maxNLines == 10)
				 	maxNLines = maxNLines1;
				 else
					 if ( maxNLines == maxNLines1)
						maxNLines = maxNLines10;
					 else
					 	if ( maxNLines == maxNLines10)
							maxNLines = maxNLines25;
						else	
						   if (  maxNLines == maxNLines25)
						       maxNLines = maxNLines50;
						   else 
						       if ( maxNLines == maxNLines50)   
						           maxNLines = maxNLines100;
				           else
				               if (maxNLines == maxNLines100)
                                          doSearch = false;					 

			}
		}
	}

	/*******************************************************************
	 * Get the first timestamp seen in this file
	 * 
	 *@return The first timestamp encounterd in this file
	 ********************************************************************/
	public Date getFirstTime()
	{
		return firstTimestamp;
	}

	/************************************************************************
	 * Get the last timestamp seen in this file
	 * 
	 *@return The last timestamp encounterd in this file
	 *********************************************************************/
	public Date getLastTime()
	{
		return lastTimestamp;
	}

	/************************************************************************
    *  Get the line number of the first row with timestamp seen in this file 
	*  @return The line number of the first row which has a timestamp 
	*********************************************************************/
	public int getSampleRowsFirst()
	{
		return samplingRowNumberFirst;
	}


	/***********************************************************************
    *  Get the line number of the last row with timestamp seen in this file
	*  @return The line number of the last row which has a timestamp
	***********************************************************************/
	public int getSampleRowsLast(){
		return samplingRowNumberLast;
	}

	/***********************************************************************
    *  Get the number of line from the end used for setting last timestamp
	*  @return The number of line from the end used for setting last timestamp
	***********************************************************************/

	public int getSampleSize(){
		return samplingSize;
	}

	/*****************************************************************
	 * Gets the name of the host holding this file.
	 * 
	 * @return The hostname of the installation holding this file.
	 *******************************************************************/
	public String getHostname()
	{
		if (hostName != null)
		  return hostName; 
		return hostInfo.getHostname();
	}

	/*******************************************************************
	 * Gets the type of the file.
	 *  * @return The type of the file.
	 *******************************************************************/
	public String getType()
	{
		return type;
	}

	/****************************************************************
	 * Gets host information like hostname crs info.
	 *
	 ********************************************************************/
	public Host getHostInfo()
	{
		  return hostInfo;

	}

	public void setFirstTimestamp( Date ts ) {
		firstTimestamp = ts;
	}

	public void setLastTimestamp( Date ts ) {
		lastTimestamp = ts;
	}

	public void setFileType( String value )
	{
		type = value;
	}
	
	/*******************************************************************
    *  Find the type of this file. See FileType.java for
     * information on the types loaded.
     ********************************************************************/
	public void setFileType()
	{
		// A type that is already set is kept, so reclassifying requires setting type back to null
		// first.
		if (type != null)
			return;

		MatchFileTypes mtf = MatchFileTypes.getInstance();
		Vector<FileType> filesTypesDBWLM = mtf.getDBWLMFileTypes();
		Vector<FileType> filesTypesACFS = mtf.getACFSFileTypes();
		Vector<FileType> filesTypesODA = mtf.getODAFileTypes();
		Vector<FileType> filesTypesASM = mtf.getASMFileTypes();
		Vector<FileType> filesTypesNonASM = mtf.getNonASMFileTypes();
		Vector<FileType> filesTypesCellExadata = mtf.getCellExadataFileTypes();

		Properties prop=Properties.getInstance();
		// Rule sets are tried in a fixed order, and the first name match wins. ODA rules apply
		// only on ODA node types and cell rules only on nodes that are neither TYPICAL nor ODA.
		// After those come DBWLM, ACFS, ASM and the rest. Reordering the blocks changes which type
		// a file receives.
		String nt = prop.getNodeType();

		// ODA node types
		if ( nt.equals( "ODA") || nt.equals( "ODAVMGuest") || nt.equals( "ODADom0"))
			for (Iterator<FileType> it = filesTypesODA.iterator(); it.hasNext();){
				FileType ft = it.next();
				if (ft.getNumberNamePatterns() > 0){
					if (ft.checkNamePatterns(fileName)){
						this.type = ft.getName();
						this.component = ft.getComponent();
						this.category = ft.getCategory();
						//Check if DB files should also be collected as part of this alert log collection
						this.alsoCollectFor = ft.getAlsoCollectFor();
						this.datePattern = ft.getDatePattern();
						this.useDfOnly = ft.isUseDfOnly();
						this.keepHeaderLines = ft.getKeepHeaderLines();
						return;
					}
				}
			}

		// Look at filename patterns of the Cell Exadata node type
		if ( !nt.equals( "TYPICAL") && !nt.equals( "ODA") && !nt.equals( "ODAVMGuest") && !nt.equals( "ODADom0"))
			for (Iterator<FileType> it = filesTypesCellExadata.iterator(); it.hasNext();){
				FileType ft = it.next();
				if (ft.getNumberNamePatterns() > 0){
					if (ft.checkNamePatterns(fileName)){
						this.type = ft.getName();
						this.component = ft.getComponent();
						this.category = ft.getCategory();
						//Check if DB files should also be collected as part of this alert log collection
						this.alsoCollectFor = ft.getAlsoCollectFor();
						this.datePattern = ft.getDatePattern();
						this.useDfOnly = ft.isUseDfOnly();
						this.keepHeaderLines = ft.getKeepHeaderLines();
						return;
					}
				}
			}

		// DBWLM file types. DBWLM collection is looked at over ALL types OS, RDBMS or any other.
		for (Iterator<FileType> it = filesTypesDBWLM.iterator(); it.hasNext();) {
			FileType ft = it.next();
			if (ft.getNumberNamePatterns() > 0) {
				if (ft.checkNamePatterns(fileName)) {
					this.type = ft.getName();
					this.component = ft.getComponent();
					this.category = ft.getCategory();
					//Check if DB files should also be collected as part of this alert log collection
					this.alsoCollectFor = ft.getAlsoCollectFor();
					this.datePattern = ft.getDatePattern();
					this.useDfOnly = ft.isUseDfOnly();
					this.keepHeaderLines = ft.getKeepHeaderLines();
					return;
				}
			}
		}

		// ACFS file types. ACFS collection is looked at over ALL types OS, RDBMS or any other.
		for (Iterator<FileType> it = filesTypesACFS.iterator(); it.hasNext();) {
			FileType ft = it.next();
			if (ft.getNumberNamePatterns() > 0) {
				if (ft.checkNamePatterns(fileName)) {
					this.type = ft.getName();
					this.component = ft.getComponent();
					this.category = ft.getCategory();
					//Check if DB files should also be collected as part of this alert log collection
					this.alsoCollectFor = ft.getAlsoCollectFor();
					this.datePattern = ft.getDatePattern();
					// An ACFS match leaves useDfOnly and keepHeaderLines at their current values.
					return;
				}
			}
		}

         // ASM File Type.
		 for (Iterator<FileType> it = filesTypesASM.iterator(); it.hasNext();) {
			FileType ft = it.next();
			if (ft.getNumberNamePatterns() > 0) {
				if (ft.checkNamePatterns(fileName)) {
					this.type = ft.getName();
					this.component = ft.getComponent();
					this.category = ft.getCategory();
					//Check if DB files should also be collected as part of this alert log collection
					this.alsoCollectFor = ft.getAlsoCollectFor();
					this.datePattern = ft.getDatePattern();
					this.useDfOnly = ft.isUseDfOnly();
					this.keepHeaderLines = ft.getKeepHeaderLines();
					return;
				}
			}
		}

		 // Check for all others
		 for (Iterator<FileType> it = filesTypesNonASM.iterator(); it.hasNext();){
			FileType ft = it.next();

			if (ft.getNumberNamePatterns() > 0){
				if (ft.checkNamePatterns(fileName)){
					this.type = ft.getName();
					this.component = ft.getComponent();
					this.category = ft.getCategory();
					//Check if DB files should also be collected as part of this alert log collection
					this.alsoCollectFor = ft.getAlsoCollectFor();
					this.datePattern = ft.getDatePattern();
					this.useDfOnly = ft.isUseDfOnly();
					this.keepHeaderLines = ft.getKeepHeaderLines();
					return;
				}
			}
		 }

	}

	/*******************************************************************
	 * Returns this entity in XML format, suitable for dump to
	 * the InventoryXML doc.
	 * @return an XML String version of this instance.
	 *********************************************************************/

	public String dumpXML()
	{

		String fileXML = "";

		fileXML += "<file>" + "\n"; 

		fileXML += ("<file_name>" + fileName + "</file_name>") + "\n";
		fileXML += ("<file_type>" + type + "</file_type>") + "\n";
		fileXML += ("<size>" + fileSize + "</size>") + "\n";
		fileXML += ("<database>" + database + "</database>") + "\n";
		fileXML += ("<cluster>" + cluster + "</cluster>") + "\n";
		fileXML += ("<instance>" + instance + "</instance>") + "\n";
		fileXML += ("<component>" + component + "</component>") + "\n";
		fileXML += ("<base_directory>" + baseDirectory + "</base_directory>") + "\n";
		fileXML += ("<last_modified>" + lastModified + "</last_modified>") + "\n";
		fileXML += ("<hostname>" + hostName + "</hostname>") + "\n";
		fileXML += ("<lines>" + numberOfLines + "</lines>") + "\n";
		fileXML += ("<first_timestamp>" + firstTimestamp + "</first_timestamp>") + "\n";
		fileXML += ("<last_timestamp>" + lastTimestamp + "</last_timestamp>") + "\n";
		fileXML += ("<sampling_rows_first>" + getSampleRowsFirst() + "</sampling_rows_first>") + "\n";
		fileXML += ("<sampling_rows_last>" + getSampleRowsLast() + "</sampling_rows_last>") + "\n";
		fileXML += ("<date_pattern>" + getDatePattern() + "</date_pattern>") + "\n";
		fileXML += ("<sample_size>" + samplingSize + "</sample_size>") + "\n";
		fileXML += ("<use_df_only>" + isUseDfOnly() + "</use_df_only>") + "\n";
		fileXML += ("<keep_header_lines>" + getKeepHeaderLines() + "</keep_header_lines>") + "\n";
		fileXML += "</file>" + "\n";

		return fileXML;
	}

	/**********************************************************************
	 * Checks if a file has excessive days surpassing timewindow
	 * 
	 *@return true if the file is excessive
	 * 
	 *********************************************************************/
	public Boolean isExcessive(Date start, Date end) {

		if (start==null || end==null) {
			Output.printTrace("***startDate or endDate is null", 3);
			return false;
		}

		long sizeToTrim=Global.getTrimsize();
		// Files at or below the global trim size are never reported as excessive, whatever their
		// span.
		if (fileSize<=sizeToTrim) {
			Output.printTrace("***Small file, no need to trim", 3);
			return false;
		}

		// The file counts as excessive when at least one whole day of its span lies outside the
		// window. Each side is truncated to whole days before the two are added. For example, 30
		// hours before start plus 30 hours after end give 1 + 1 = 2 days, while 23 hours on each
		// side give 0.
		long daystrim=1;

		long excessd=0;

		if (firstTimestamp != null && start.after(firstTimestamp)) {
			excessd = excessd
					+ (start.getTime() - firstTimestamp.getTime())
					/ (1000 * 60 * 60 * 24);
		}
		if (lastTimestamp != null && end.before(lastTimestamp)) {
			excessd = excessd
					+ (lastTimestamp.getTime() - end.getTime())
					/ (1000 * 60 * 60 * 24);
		}
		if (excessd >= daystrim) {
			Output.printTrace("***Excess in days: " + excessd, 3);
			return true;
		}

		return false;
	}

	/*************************************************
	 * Binds to the store, finds the start up date as per our startDate - Used for
	 * alert logs only
	 * 
	 * @param startDate
	 * @return The start up date corresponding to the given startDate.
	 * 
	 *************************************************/

	private Date getPreviousStartupDate(Date startDate) {
		InstanceStartupDA ia = new InstanceStartupDA();

		EntityCursor<InstanceStartup> records = DbManager.getInstance().getAllEntities(
				InstanceStartup.class).entities();
		List<Date> recordsList = new ArrayList<Date>();
		// Each iteration retrives one row from the instance_startup table.
		try {
			// Startups are matched to this file by path, ignoring case. All stored startups are
			// scanned to find them.
			for (Iterator it = records.iterator(); it.hasNext();) {
				InstanceStartup record = (InstanceStartup) it.next();

				if (record.getFileName().equalsIgnoreCase(this.fileName)) {
					recordsList.add( record.getStartupTime() );
				}
			}
			Collections.sort(recordsList);
			// Collections.binarySearch returns -(insertionPoint) - 1 for a date that is not in the
			// list, so negating and subtracting one gives the insertion point, the index of the
			// first startup after startDate. For example, with startups [t1, t2, t3] and startDate
			// between t2 and t3, the search returns -3 and index becomes 2.
			int index = - Collections.binarySearch(recordsList, startDate) - 1;
			// Stepping back one gives the latest startup strictly before startDate (t2 in the
			// example above). If startDate equals a stored startup exactly, binarySearch returns
			// that index k and index becomes -k-2. That is negative, so startDate is returned
			// unchanged.
			index--; // Do -1 cause we need the previous startup date
			// When no startup precedes startDate, the index is -1 and the caller keeps its own
			// start date.
			if (index>=0) {
				startDate = recordsList.get(index);
				Output.printTrace("Previous startup date : " + startDate, 3);
			}
			else
             Output.printTrace("Negative index for date : " + startDate, 3);
			// Always close cursors
			records.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return startDate;
	}

	/**********************************************************************
	 * Get a copy of this file that is trimmed between the specified dates. Writes
	 * to a directory you choose
	 * 
	 *@param startDate
	 *            Start date with which lines should be kept
	 *@param endDate
	 *            End date, beyond which lines will be deleted
	 *@param toDir
	 *            Directory in which the trimmed file is written
	 *@return File to copied to zipped bundle
	 *********************************************************************/

	public FileEntity createTrimmedFile(Date startDate, Date endDate,
			File toDir) {
		Output.printTrace("Trimming file : " + fileName, 3);

		RandomFileReader file = new RandomFileReader(this);

		String smallFileName = toDir.getAbsolutePath() + File.separator
				+ shortName + ".trimmed";
		try {
			long time1 = System.currentTimeMillis() / 1000L;

			// For DB and ASM alert logs the start is moved back to the previous instance startup,
			// so the trimmed copy begins at a startup rather than partway through one.
			if ((type.equalsIgnoreCase("Alert Log - ASM")) || (type.equalsIgnoreCase("Alert Log - DB"))) {
				// Check if this is an alter log file, if yes get the previous startup date.
				Output.printTrace( "Got an alert log of type : " + type , 3);
				Output.printTrace("Getting previous start up date for : " + startDate, 3);
				startDate = getPreviousStartupDate(startDate);
				Output.printTrace("Previous start up date : " + startDate, 3);
			}
			Output.printTrace("startDate ----> " + startDate + " endDate -----> " + endDate, 3);

			Output.printTrace("Inside TRIM: " + getFileName(),
					4);

			long keepHeaderLines = getKeepHeaderLines();
			Output.printTrace("keep header lines: " + keepHeaderLines, 3);
			// Whenever keepHeaderLines is positive, at most the first 10 lines are copied,
			// whatever its value. The file is created here, and the body written later is appended
			// after this header.
			if (keepHeaderLines > 0) {
				BufferedReader src =null;
				BufferedWriter dest = null;
				src = new BufferedReader(new FileReader(fileName));
				dest = new BufferedWriter(new FileWriter(smallFileName));
				String str = src.readLine();
				for (int nLines=1; nLines <= 10 && str!=null; nLines++) {
					dest.write(str);
					dest.write("\n");
					str = src.readLine();
				}
				src.close();
				dest.close();
			}
			// Nothing past the header is written unless both dates resolve to offsets. A value of
			// -1 from binarySearch skips the body copy.
			long startPos = file.binarySearch(startDate);
			Output.printTrace("startPos : " + startPos, 4);
			if (startPos != -1) {
				long endPos = file.binarySearch(endDate);
				Output.printTrace("endPos : " + endPos, 4);
				if (endPos != -1) {
					Output.printTrace("Getting next higher timestamp to : " + endDate, 3);

					// The end offset is moved to the next higher timestamp, so lines sharing the
					// last in-window timestamp are kept.
					endPos = file.getNextHigherTimestampOffset(endDate, endPos);

					FileOutputStream out = new FileOutputStream(smallFileName, true);

					RandomAccessFile randomFile = new RandomAccessFile(fileName, "r");
					randomFile.seek(startPos);

					// An end offset of 0 from getNextHigherTimestampOffset is treated as "to the
					// end of the file".
					Output.printTrace("endPos after nextHogherTimestamp : " + endPos, 4);

					// check if we are at the end of the file
					if (endPos == 0)
					   endPos = randomFile.length();

					int len = 4096;
					byte buf[] = new byte[len];
					int currentLen = 0;
					while (randomFile.getFilePointer() <= endPos
							&& currentLen != -1) {
						// Handle the case where
						// end position of the file is close to EOF but greater
						// than the file size.
						// In this case we want to just read as many
						// characters as are
						// between the current file pointer and the end pos

						long diff = endPos - randomFile.getFilePointer();
						// The final read is sized to the bytes left before endPos, so the copy
						// stops at endPos and does not run a full 4096-byte buffer past it.
						if (diff < len) {
							byte subBuf[] = new byte[(int) (diff)];
							currentLen = randomFile.read(subBuf);
							out.write(subBuf);
							break;
						}
						currentLen = randomFile.read(buf);
						out.write(buf);
					}
					out.close();
					randomFile.close();
					long time2 = System.currentTimeMillis() / 1000L;
					Output.printTrace("Time taken to write trimmed file : "
							+ (time2 - time1), 3);
				}
			}
			file.closeFile();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The trimmed entity is returned only if the output file exists. Its timestamps are
		// cleared so they can be recomputed from the trimmed content, and the source entity is
		// marked as trimmed.
		File newFile = new File(smallFileName);
		if (newFile.exists()) {
			FileEntity fe = new FileEntity(newFile);
			setTrimFile();
			fe.firstTimestamp = null;
			fe.lastTimestamp = null;
			fe.type = type;
			return fe;
		}

		return null;
	}

	/*******************************************************************
	 * Get a copy of this file that is trimmed between the specified dates.
	 * 
	 *@param start
	 *            Start date with which lines should be kept
	 *@param end
	 *            End date, begond which lines will be deleted
	 *@return Temp file that was copied
	 *********************************************************************/

	public FileEntity createTrimFile(Date start, Date end)
	{
		MatchDates md = MatchDates.getInstance();
		DateSearchResult dateSearchResult;
		Date thisTime = null;
		int result1 = 0;
		int result2 = 1;
		boolean startCopying = false;

		BufferedReader in;
		String str;
		String sLineSeparator = System.getProperty( "line.separator" );
		Date first = null;
		Date last = null;

		Properties.getInstance();
		// The output file is opened in append mode, so an existing file with the same name is
		// extended rather than replaced.
		String smallFileName = Properties.getTmpDir() + shortName + ".trimmed";

		boolean done = false;
		FileOutputStream out = null;
		try
		{
			
			out = new FileOutputStream( smallFileName, true );
			in = new BufferedReader( new FileReader( fileName ) );
		
			
			while ( ( str = in.readLine() ) != null && done == false )
			{
				str = str.trim();
				if (str.length() > 0)
				{
					// skip Version: lines
					if ( !str.contains( "Version:" ) )
					{
						dateSearchResult = md.searchForDate( str, this );
						if (dateSearchResult != null){
							 thisTime = dateSearchResult.getDateFound();
						}
						// thisTime keeps the last date seen, so lines without a timestamp follow
						// the copy decision made for the most recent dated line. Lines before the
						// first dated line are never copied.
						if ( thisTime != null )
						{
								// result2 is reset to 1 so that a line before the start date
								// (result1 < 0) is not copied.
								result2 = 1;

								// Once copying has begun, the start comparison is frozen. Only the
								// end date can stop the copy after that.
								if ( startCopying == false)
									result1 = thisTime.compareTo( start );
								if ( result1 >= 0 )
									result2 = thisTime.compareTo( end );

								if ( result2 <= 0)
								{
									// this is a valid entry to copy over.
									startCopying = true;
									// The first in-window date fills first and later ones fill
									// last. With only one dated line in the window, last stays
									// null.
									if ( first == null ){
										first = (Date) thisTime.clone();
									}

									else {
										last = (Date) thisTime.clone();
									}
								}
								else {
									// The first dated line past the end date after copying has
									// begun ends the scan. Later dated lines are never examined.
									if ( startCopying == true)
									{
										startCopying = false;
										done = true;
									}
								}

						}
						if (startCopying == true){
							str = str + sLineSeparator;
							out.write( str.getBytes() );
						}
					}
				}
			}
			in.close();

		} catch ( FileNotFoundException ex ) {
			// do nothing
		} catch (Exception ex) {
			ex.printStackTrace();
		}  finally {
			
			try {  
				out.close(); 
		    } catch (Exception ex)  {
		    }
			}

		// An entity is returned even if the output file could not be written. Its line count is
		// left at 0 when counting fails.
		File newFile = new File(smallFileName);
		FileEntity fe = new FileEntity(newFile);
		setTrimFile();

		try
		{
			fe.setNumberOfLines(FileList.countLines(smallFileName));
		}
		catch (IOException ie)
		{

		}
		fe.firstTimestamp = first;
		fe.lastTimestamp = last;
		fe.type = type;

		return fe;

	}

	public void setDatabase( String dbName )
	{
		database = dbName;
	}

	public String getDatabase()
	{
		return database;
	}

	public void setInstance( String instName )
	{
		instance = instName;
	}

	public String getInstance()
	{
		return instance;
	}

	public void setCluster( String clustName )
	{
		cluster = clustName;
	}

	public String getCluster()
	{
		return cluster;
	}

	/*******************************************************************
	 * dumps all FileEntities (and subentities) in the store
	 * to our InventoryXML.doc
	 * 
	 ********************************************************************/

	public static void dumpFilesFromStoreToXML() throws DatabaseException
	{
		long fileCounter = 0;
		long fileSizeTotal = 0;
		FileEntity file = null;

		try
		{
			DbManager bdb = DbManager.getInstance();
			Transaction tx = bdb.getEnvironment().beginTransaction( null, null );
			CursorConfig cc = new CursorConfig();
			// The cursor reads uncommitted data inside an explicit transaction. Deletes made
			// through pk in this loop commit or abort together with that transaction.
			cc.setReadUncommitted( true );
			// this is the main entity class for this store
			PrimaryIndex<String, FileEntity> pk = DbManager.getInstance()
					.getAllEntities( FileEntity.class );
			EntityCursor<FileEntity> cursor = pk.entities( tx, cc );
			try
			{
				FileWriter fw = new FileWriter( Properties.inventoryXMLFile );
				BufferedWriter bw = new BufferedWriter( fw );
				bw.write ( "<files>\n");

				FileWriter fw2 = new FileWriter( Properties.filesWithNoFileTypes );
				BufferedWriter bw2 = new BufferedWriter( fw2 );

				bw2.write("<?xml version=\"1.0\" ?>\n");
				bw2.write("<files>\n");

				String crsTZ = TimeZoneUtil.getCRSTimeZone();

				if ( crsTZ != null )
					bw.write("<CRS_TZ>" + crsTZ + "</CRS_TZ>" + "\n");

				String dbTZ = Properties.timezone;

				if ( dbTZ != null )
					bw.write("<session_TZ>" + dbTZ + "</session_TZ>" + "\n");

				bw.write("<system_TZ>" + TimeZone.getDefault().getDisplayName() + "</system_TZ>" + "\n");
				for ( Iterator<FileEntity> it = cursor.iterator(); it.hasNext(); )
				{
					file = it.next();

			     	// handle files which are removed from the filesystem
					boolean isExists = (new File(file.getFileName())).exists();
			    	// Store entries whose files no longer exist are removed during the dump. For
			    	// alert logs, the events derived from the file are removed first, so no event
			    	// outlives its file.
			    	if (! isExists) {

						//delete events from event store
						if (file.isAlertLog()) {
						    Output.printTrace("Deleting Events from BDB" + file.getFileName(),3);
							InstanceStartup.deleteStartupEvent(file.getFileName());
							InstanceShutdown.deleteShutdownEvent( file.getFileName());
							DatabaseParameter.deleteDatabaseParameterEvent( file.getFileName());
							DatabaseGeneralError.deleteDatabaseErrorEvent( file.getFileName());
							AlertClusterEviction.deleteClusterEvictionEvent( file.getFileName());
							AlertClusterReconfiguration.deleteClusterReconfigurartionEvent( file.getFileName());
							Generic.deleteGenericEvent( file.getFileName());
							AdrIncident.deleteADRIncident( file.getFileName());
						}
						Output.printTrace("Deleting File from BDB" + file.getFileName(),3);
			    		// Deleted entries are not written to either XML file and are not counted
			    		// in fileCount or totalFileSize.
			    		pk.delete( file.getFileName() );
			    		continue;
			    	}

					String dateFirst = "";
					String dateLast = "";

					bw.write(file.dumpXML());

					// Files with no detected type are also listed in the second file, which
					// collects the files whose type is missing.
					if (file.getType() == null) {
						bw2.write("< file>\n");
						bw2.write("<filename>" + file.getFileName() + "</filename>\n");
						bw2.write("< /file>\n");
					}

					try
					{
						dateFirst = file.getFirstTime().toString();
						dateLast = file.getLastTime().toString();
					}
					catch (Exception fe)
					{
						//do nothing
					}

					fileCounter++;
					fileSizeTotal += file.getFileSize();

				}
				bw.write("</files>");
				bw.close();
				bw2.write("</files>\n");
				bw2.close();

				FileList.fileCount = fileCounter;
				FileList.totalFileSize = fileSizeTotal;
				LogFile.writeLog( "Total files found in database: " + fileCounter );

				// The cursor is closed before commit, because Berkeley DB requires cursors in a
				// transaction to be closed before the transaction ends.
				cursor.close();
				cursor = null;
				tx.commit();
				tx = null;

				fw.close();
				fw2.close();
			}
			catch ( Exception e )
			{
				Output.print( "Exception in dumping files from store to xml: " + e.getMessage() );
				// Close the cursor and txn if they were opened
				if ( cursor != null )
					cursor.close();
				if ( tx != null ){
					tx.abort();
					tx = null;
				}
				e.printStackTrace();
			}
		}
		catch ( Exception e ) {
			Output.print( "Exception in dumping files from store to xml: " + e.getMessage() );
			e.printStackTrace();
		}
	}

	private static long getDateTime(Date datefound) {
		long dateTimeSeconds = 0;

		if (datefound == null) {
			dateTimeSeconds = 0;
		} else {
			dateTimeSeconds = datefound.getTime();
		}

		return dateTimeSeconds;
	}

	/** *******************************************************************
	 * dumps all FileEntities in the store to DB
	 *********************************************************************/
	public static void dumpFilestoOracle() throws DatabaseException {
		final int LIMIT = 1000; // number of records to be commited

		DbManager bdb = DbManager.getInstance();
		EntityCursor<FileEntity> cursor;
			
		FileEntity file = null;
		long  countCompleted = 0;
		
		cursor = bdb.getAllEntities( FileEntity.class).entities();
		Connection con = null;
		PreparedStatement preparedStatement = null;
		PreparedStatement preparedStatement1 = null;
		
		try   {

			con = OracleJdbc.getConnection();
			// Autocommit is off, so rows become durable only at the commit every LIMIT records
			// and at the one after the last record.
			con.setAutoCommit(false);
			
			if ( con != null ){
				String insertSQL = "begin tfa_v2.saveTraceFile(                     srBugNum => ?,                      fileName => ?,                      fileSize => ?,                     firstTimestamp => ?,                      lastTimestamp => ?,                      lastUpdated => ?,                     hostname => ?,                      databaseName => ?,                     clusterName => ?,                      instanceName => ?,                     fileType => ?                     ); end;";
				preparedStatement =
						con.prepareStatement( insertSQL );
				
				String inserFT = "begin tfa_v2.saveTraceFileType(                     fileName => ?,                      fileType => ?,                     dateFormat => ?                     ); end;";
				preparedStatement1 =
						con.prepareStatement( inserFT );
		
				for (Iterator<FileEntity> it = cursor.iterator(); it.hasNext();) {
					file = it.next();
									
					String dateFirst = "";
					String dateLast = "";

					try
					{
						dateFirst = file.getFirstTime().toString();
						dateLast = file.getLastTime().toString();
					}
					catch (Exception fe)
					{
						//do nothing
					}
					
					Timestamp firstTimestamp =  null;
					if ( file.getFirstTime() != null)
					    firstTimestamp = new Timestamp( file.getFirstTime().getTime() );
				
					Timestamp lastTimestamp =  null;
					if ( file.getLastTime() != null)
					   lastTimestamp = new Timestamp( file.getLastTime().getTime() );
				
					Timestamp lastUpdated =  null;
					if ( file.getLastModified() != null)
					  lastUpdated = new Timestamp( file.getLastModified().getTime() );
					
					Properties.getInstance();
					// Every row carries the same SR or bug number, taken from Properties rather
					// than from the entity's own srNumber.
					preparedStatement.setString( 1,  Properties.getSrOrBugNum()) ;
					preparedStatement.setString( 2,  file.getFileName()) ;
					preparedStatement.setLong( 3,  file.getFileSize()) ;
					preparedStatement.setTimestamp( 4,   firstTimestamp) ;
					preparedStatement.setTimestamp( 5,  lastTimestamp) ;
					preparedStatement.setTimestamp( 6,  lastUpdated) ;
					preparedStatement.setString( 7, file.getHostname()) ;
					preparedStatement.setString( 8, file.getDatabase()) ;
					preparedStatement.setString( 9,  file.getCluster()) ;
					preparedStatement.setString( 10,  file.getInstance()) ;
					preparedStatement.setString( 11,  file.getType() ) ;				
					
					preparedStatement.execute();
										
			        preparedStatement1.setString( 1,  file.getFileName()) ;
					preparedStatement1.setString( 2,  file.getType() ) ;
					preparedStatement1.setString( 3,  file.getDatePattern()   ) ;	
					
					preparedStatement1.execute();
					
					countCompleted++ ;
		
					// With LIMIT = 1000, commits happen after records 1000, 2000 and so on.
					if ((countCompleted %  LIMIT) == 0) {
						Output.print("Committed " + countCompleted + " entities to database");
						con.commit();
					}
					
				}
				con.commit();
				LogFile.writeLog( "Total files found in database: " + countCompleted );
			}
			
		} catch ( Exception e ) {
			    e.printStackTrace();
		} finally { 
			cursor.close();
			try { 
				preparedStatement.close();
				preparedStatement1.close();
			    con.close();
		    } catch (Exception ex)  { }
			
		}
		
	}

	public void setDatePattern( String regex )
	{
    datePattern = regex;
	}

	public String getDatePattern()
	{
		return datePattern;
	}


	/** *******************************************************************
	 * returns whether this file appears to contain dates between the specified
	 * start and end times
	 *
	 *@param sd
	 *            Start date of the window we're looking at
	 *@param ed
	 *            End date of the window we're looping at
	 *@return Boolean, true if there is some intersection between the specified
	 *         window and the time window of this file
	 *********************************************************************/
	public boolean doesFileContainDates( Date sd, Date ed )
	{
		Date startDate = sd;
		Date endDate = ed;

		// if the window bounds are missing, fall back to the file's own timestamps
		if ( startDate == null ) {

		    // A missing window bound falls back to the file's own timestamp, then to the earliest
		    // or latest representable date. A null bound therefore never excludes the file.
		    startDate = firstTimestamp;
		    if (startDate == null ) 
				startDate = new Date( 0 );
		    
		}

		if (endDate == null ) 	{			
		    endDate = lastTimestamp;
		    if (endDate == null) {
		        endDate = new Date (Long.MAX_VALUE);
		    }
		}
		
		if ( firstTimestamp == null){
			Output.printTrace( "First timestamp is null for "+fileName, 3);
		}
		if ( lastTimestamp == null ){
			Output.printTrace( "Last timestamp is null for "+fileName, 3);
		}
				
		Integer res1 = null;
		Integer res2 = null;
		Integer res3 = null;
		Integer res4 = null;

		// The result is true when the file's first or last date falls inside the window, or when
		// the window lies inside the file's span.
		if ( firstTimestamp != null){
			 res1 = firstTimestamp.compareTo( startDate );
			 res2 = firstTimestamp.compareTo( endDate );
		}
		if ( lastTimestamp != null){
			 res3 = lastTimestamp.compareTo( startDate );
			 res4 = lastTimestamp.compareTo( endDate );
		}
		
		// do not have first and last timestamps...check modifiedDate
		if ( ((firstTimestamp == null) || (lastTimestamp == null))) {	
			// If either timestamp is missing, all four comparisons use lastModified. The file is
			// then treated as a single point at its modification time, and lastModified must be
			// non-null.
			res1 = lastModified.compareTo( startDate );
			res2 = lastModified.compareTo( endDate );
			res3 = lastModified.compareTo( startDate );
			res4 = lastModified.compareTo( endDate );
		}
		// file starts after start date and
		// before end date
		// this has a timestamp within the window
		if ( res1 >= 0  &&  res2 <= 0 )
		{
			return true;
		}

		// file ends after start date and
		// before end date
		if ( res3 >= 0 && res4 <= 0 )
		{
			return true;
			
		}
		else
		// the window we are looking for completely subsumes the
		// entire log, so it is in the window
		// res1 < 0 -- startDate of search window is before file
		// first timestamp
		// res4 > 0 -- endDate of searchwindow is after lastTimestamp
		if ( ( res1 < 0 ) && ( res4 > 0 ) )
		{
			return true;
		}
		// res2 > 0 -- search window's start is after endDate of log
		// res3 < 0 -- search windows end is before startDate
		// so no, we do not exist inside this search window
		return false;
	}

	/*******************************************************************
	 * displays basic information about this file to stdout.
	 * 
	 ********************************************************************/
	public void dumpBasicInfo() {
		System.out.println("############################################");
		System.out.println("File: " + shortName);
		System.out.println("");
		System.out.println("     Full Path: " + fileName);

		try {
			System.out.println("     Type: " + type);
		} catch (Exception ex) {
			// do nothing
		}
		try {
			System.out.println("     Size: " + fileSize);
		} catch (Exception ex) {
			// do nothing
		}
		try {
			System.out.println("     First Time: "
					+ firstTimestamp.toString());
		} catch (Exception ex) {
			// do nothing
		}
		try {
			System.out.println("     Last Time: " + lastTimestamp.toString());
		} catch (Exception ex) {
			// do nothing
		}
	}

    /***************************************************************
	 * does this path name even exist
	 * 
	 *****************************************************************/
	public boolean fileExists() {

		File file = new File(fileName);
		return file.exists();
	}

	public void setBaseDirectory( String name )
	{
		baseDirectory = name;
	}

	public String getBaseDirectory()
	{
		return baseDirectory;
	}

	public void setShortName( String name )
	{
		shortName = name;
	}

	public String getShortName()
	{
		return shortName;
	}

	@Override
	public String toString()
	{
		return shortName;
	}

	public void setTrimFile()
	{
		isTrimFile = true;
	}

	/*******************************************************************
	 * Prints the details of this file.
	 * 
	 ********************************************************************/
	public void printFileDetails() {
		Output.print("##################################################");
		Output.print("File: " + fileName);
		Output.print("....Last Modified: " + lastModified);
		Output.print("....File Type: " + type);
		Output.print("....First Time: " + firstTimestamp);
		Output.print("....Last Time: " + lastTimestamp);
		Output.print("....Size: " + fileSize);
		Output.print("....Database: " + database);
		Output.print("....Instance: " + instance);
		Output.print("....Component: " + component);
		Output.print("....Base Directory: " + baseDirectory);
		Output.print("....Number of lines: " + numberOfLines);
		Output.print("....Sampling Row Number First: " + samplingRowNumberFirst);
		Output.print("....Sampling Row Number Last: " + samplingRowNumberLast);
		Output.print("....Date Pattern: " + datePattern);
		Output.print("....Sampling Size: " + samplingSize);

	}

	public void printFileDetails(PrintWriter textFile, String hostName) {

		if ( textFile != null  ) {

			SimpleDateFormat df =
			    new SimpleDateFormat("MMM/dd/yy HH:mm"); 
		    String startDate = "";
		    String endDate = "";
		    String modifiedDate = "";
		    
		    Host hi = new Host();
			String defaultHost = hi.getHostname().trim();

		    if ( firstTimestamp != null )
		    	startDate = df.format(firstTimestamp);

		    if ( lastTimestamp != null )
		    	endDate = df.format (lastTimestamp);

         	if ( lastModified != null )
		    	modifiedDate = df.format(lastModified);

		  // Size is written in units of 1000 bytes, truncated. The hostName argument takes
		  // precedence over this machine's name.
		  if ( hostName == null) 
		       textFile.println( fileName + "!" + modifiedDate + "!" + type + "!" + startDate + "!"
                 + endDate + "!" + fileSize.longValue()/1000 + "!" + defaultHost);
		  
          else 
             textFile.println( fileName + "!" + modifiedDate + "!" + type + "!" + startDate + "!"
                 + endDate + "!" + fileSize.longValue()/1000 + "!" + hostName);

		}
		else {
			Output.printTrace("##################################################", 3);
			Output.printTrace("File: " + fileName, 3);
			Output.printTrace("....Last Modified: " + lastModified, 3);
			Output.printTrace("....File Type: " + type, 3);
			Output.printTrace("....First Time: " + firstTimestamp, 3);
			Output.printTrace("....Last Time: " + lastTimestamp, 3);
			Output.printTrace("....Size: " + fileSize, 3);

		}

	}

	public void writeFileDetails(BufferedWriter textFile) {

		try {
			textFile.write("##################################################\n");
			textFile.write("File: " + fileName+"\n");
			textFile.write("....Last Modified: " + lastModified+"\n");
			textFile.write("....File Type: " + type+"\n");
			textFile.write("....First Time: " + firstTimestamp+"\n");
			textFile.write("....Last Time: " + lastTimestamp+"\n");
			textFile.write("....Size: " + fileSize+"\n");
			textFile.write("....Instance: " + instance+"\n");
		} catch (Exception ex) {
		     ex.printStackTrace();
		}
	}

	public void setTimestampOffset(List<Integer> timestampOffset) {
		this.timestampOffset = timestampOffset;
	}

	public List<Integer> getTimestampOffset() {
		return timestampOffset;
	}

	public String getComponent() {
		return component;
	}
	
	public String getCategory() {
		return category;
	}

	public void setAlsoCollectFor(String alsoCollectFor) {
		this.alsoCollectFor = alsoCollectFor;
	}

	public String getAlsoCollectFor() {
		return alsoCollectFor;
	}

	public void setComponent( String component )
	{
		this.component = component;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public void setSamplingRowNumberFirst(int samplingRowNumberFirst) {
		this.samplingRowNumberFirst = samplingRowNumberFirst;
	}

	public void setSamplingRowNumberLast(int samplingRowNumberLast) {
		this.samplingRowNumberLast = samplingRowNumberLast;
	}

	public void setSamplingSize(int samplingSize) {
		this.samplingSize = samplingSize;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setUseDfOnly(boolean useDfOnly) {
		this.useDfOnly = useDfOnly;
	}

	public void setKeepHeaderLines(long l) {
		this.keepHeaderLines = l;
	}

	public boolean isUseDfOnly() {
		return useDfOnly;
	}

	public long getKeepHeaderLines() {
		return this.keepHeaderLines;
	}

	/************************************************************************************
	 * Deletes all files stored in file store
	 * 
	 * @return Success indicator
	 **************************************************************************************/
	public static boolean deleteAllFileEntities() {

		boolean success=false;

		FileEntity file = null;

		try {
			DbManager bdb = DbManager.getInstance();

			Transaction tx = bdb.getEnvironment().beginTransaction(null, null);
			CursorConfig cc = new CursorConfig();
			cc.setReadUncommitted(true);

			PrimaryIndex<String, FileEntity> pk = bdb.getEntityStore().getPrimaryIndex( String.class, FileEntity.class);

			EntityCursor<FileEntity> cursor = pk.entities(tx, cc);

			try {
				// success becomes true once at least one entity has been deleted. An empty store
				// returns false.
				for (Iterator<FileEntity> it = cursor.iterator(); it.hasNext();) {
					file = it.next();
					pk.delete(file.getFileName());
					success=true;
				}

				// Close the cursor and txn
				cursor.close();
				cursor = null;
				tx.commit();
				tx = null;
			} catch (Exception ex) {
				Output.print("Exception in deleteAllFileEntities: "+ ex.getMessage());
				ex.printStackTrace();
				// Close the cursor and txn if they were opened
				if (cursor != null)
					cursor.close();
				if (tx != null) {
					tx.abort();
					tx = null;
				}
			}
		} catch (Exception ex) {
			Output.print("Exception in deleteAllFileEntities: "+ ex.getMessage());
			ex.printStackTrace();
		}

		return success;
	}
    @Override

	// return true if FilEntity is the same as the given object
	// otherwise false
	public boolean equals(Object obj) {
		boolean flag = false;
		// Exact class equality is required, so a subclass instance never equals a FileEntity with
		// the same path.
		if ((obj != null) && (obj.getClass() == this.getClass())) {
			FileEntity file = (FileEntity) obj;
			if ((this.getFileName().equals(file.getFileName())))
				flag = true;
			else
				flag = false;
		}
		return flag;

	}

    @Override
	public int hashCode() {
		int hashcode = 1;
		final int prime = 31;
		// Hashes on fileName only, matching equals. A null fileName hashes to 31.
		hashcode = prime * hashcode
				+ ((this.getFileName() == null) ? 0 : this.getFileName().hashCode());
		return hashcode;

	}
}
