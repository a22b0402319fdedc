/*
 * Scans one log file on its own thread, matching its lines against the search strings configured
 * for the file's type and handing each match to a handler class loaded by name. run picks those
 * search strings, decides from the file entity whether this is a first pass or a resume from a
 * saved timestamp, and then either tails the file (RT flag) or reads it once to the end. A date
 * found on a line updates lastTimestamp and decides whether following lines fall before the
 * restart point. Per-scan state objects are passed to the handlers so they can share state across
 * lines. The restart timestamp is stored on the file entity every 500 lines and again when run
 * ends, and either interrupt method stops the read loop by clearing keepReading.
 */
package oracle.rat.tfa.analysis;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import oracle.rat.tfa.ClassWrapper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.analysis.Globals.GlobalWrapper;
import oracle.rat.tfa.analysis.Globals.hAlrtCluEviction;
import oracle.rat.tfa.analysis.Globals.hAlrtDbGenErr;
import oracle.rat.tfa.analysis.Globals.hAlrtDbParam;
import oracle.rat.tfa.analysis.Globals.hAlrtDbStartShut;
import oracle.rat.tfa.analysis.Globals.hGeneric;
import oracle.rat.tfa.db.DataAccessor.EventMapDA;
import oracle.rat.tfa.db.DbGet;
import oracle.rat.tfa.db.DbPut;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.entity.entitykey.EventMapKey;
import oracle.rat.tfa.singletons.AllSearchStrings;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.MatchDates;
import oracle.rat.tfa.type.DateFormatType;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.BogusException;
import oracle.rat.tfa.util.DateSearchResult;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Utilities;

public class DriverClassMT extends Thread
{
	/**
	 * The file being scanned; it supplies the name, type and restart state, and is written back
	 * through DbPut.
	 */
	private FileEntity fileEntity;
	/**
	 * Reduced copies of every configured search string, built by createPrivateCopy; run filters
	 * them by file type into mySearchStrings.
	 */
	private Vector<SearchString> allSearchStrings;
	private MatchDates dateMatcher;
	private int phase =1;
	/**
	 * Date of the most recent dated line, passed to every handler and saved as the restart point;
	 * it starts as the saved restart timestamp or the file's first time.
	 */
	private Date lastTimestamp;
	private DbGet dbGetObject;
	private Vector<SearchString> mySearchStrings;
	/**
	 * Volatile because interruptRTScan and interruptODScan clear it from another thread while the
	 * read loops poll it.
	 */
	private volatile boolean keepReading=true;
	private String printfac="SCAN";
	/**
	 * Compared with "RT" in run to choose tail mode; any other value selects the on-demand read.
	 */
	private String RTFlag;
	/**
	 * Line counts at which a date was found, collected only in support mode and stored on the file
	 * entity at the end of run.
	 */
	private List<Integer> timestampOffset;
	
	public DriverClassMT(FileEntity firstEntity,Vector<SearchString> allSearchStrings, MatchDates dates,String RTFlag)
	{
		fileEntity=firstEntity;
		// The dates argument is not kept; the date matcher comes from the MatchDates singleton
		// instead.
		createPrivateCopy(allSearchStrings);
		dateMatcher=MatchDates.getInstance();
		this.RTFlag=RTFlag;
	}
	
	public void run()
	{		
		new Output();
		new Utilities();
		boolean firstAnalysis=true;
		boolean retroActiveAnalysis=false;
		
		// contentEquals is case-sensitive, so only the exact string "RT" enables tail mode.
		boolean isRT  =(RTFlag.contentEquals("RT")) ? true : false;  // True for Real Time Tail Mode
		String fileName = fileEntity.getFileName();
		String type=fileEntity.getType();
		DbPut dbPutObject = DbManager.getInstance().getDbPut();
		timestampOffset= new ArrayList<Integer>();
		
		if(isRT)
			 Output.printTrace("Running in Real Time Tail Mode for :" + fileName,printfac,3);
		else
			 Output.printTrace("Running in On Demand Mode for :" + fileName,printfac,3);

		try
		{
			// A null type or an empty match list throws BogusException, which skips scanning but
			// still reaches the restart-point save after the catch blocks.
			if(type ==null)
			{
				Output.printTrace("Type is null for : " + fileName,printfac,3);
				throw new BogusException("");
			}
			Output.printTrace("File Being Processed by Driver : " + fileName,printfac,3);
			Output.printTrace("Type for this file : " + type,printfac,3);
			mySearchStrings = new Vector<SearchString>();
			for(SearchString item:allSearchStrings)
			{			
				// Search strings are matched to the file by comparing their search file with the
				// entity type, ignoring case; entries with no search file never match.
				if(item.getSearchFile()!=null && item.getSearchFile().equalsIgnoreCase(type))
				{
					//Collect all search Strings for this file
					mySearchStrings.add(item);
				}
				
			}
					
			if(mySearchStrings.isEmpty())
			{
				Output.printTrace("Ignoring this file : " + fileName + ". No Search Strings specified " +
					 	"for this file type : " + type,printfac,3);
				throw new BogusException();
			}
			
			Output.printTrace("About to check analysis started",printfac,3);
			// On a resume, retroActiveAnalysis starts false, so undated lines are skipped until a
			// dated line at or after the saved timestamp turns processing back on; firstAnalysis
			// false also keeps generic events already stored for this file.
			if(fileEntity.getAnalysisStarted()==true)
			{
				//Analysis has already started for this file. We need to restart from the timestamp we saved.
				//Approach here will be to play back up to the last saved timestamp and then do RT from there.
				Output.printTrace("We have already started analysis for this file",printfac,3);
								
				Output.printTrace("Looping through dates up to : " + fileEntity.getAnalysisTimestamp(),printfac,3);
				//Set LastTimestamp to be the time we are restarting at. In case we have no dates between here and
				//where we end the look we would only want to restart here
				lastTimestamp=fileEntity.getAnalysisTimestamp();
				firstAnalysis=false;
				retroActiveAnalysis=false;
			}
			else
			{
				Output.printTrace("First Analysis for this file",printfac,3);
				// On a first pass the entity is marked started with its first time as the restart
				// point, so a later run resumes rather than starting again.
				lastTimestamp=fileEntity.getFirstTime();
				fileEntity.setAnalysisStarted();
				fileEntity.setAnalysisTimestamp(lastTimestamp);
				firstAnalysis=true;
				retroActiveAnalysis=true;
			}
			
			if(isRT)
			{
				//************************ REAL TIME SCAN ****************************************************
				
				int linesProcessed=0;
				int lastRecordedLine=0;
				String line;
			
				BufferedReader buffer=null;
				
				DateFormatType dft=null;
				// These state objects live for the whole scan and are handed to handlers so that
				// state recorded on one line is visible when later lines are handled; they are
				// reset to "FALSE" and null before reading starts.
				hAlrtDbStartShut dbStShut = new hAlrtDbStartShut();
				hAlrtDbGenErr hAlrtErr=new hAlrtDbGenErr();
				hAlrtDbParam hDbParam=new hAlrtDbParam();
				hGeneric hGen = new hGeneric();
				hAlrtCluEviction hCluEvic=new hAlrtCluEviction();
				
				hAlrtErr.setFileName(null);
				hAlrtErr.setParamValue("FALSE");
				hDbParam.setParamValue("FALSE");
				dbStShut.setFoundShutdown("FALSE");
				dbStShut.setFoundStartup("FALSE");
				dbStShut.setStartup(new InstanceStartup());
				dbStShut.setShutdown(new InstanceShutdown());
				dbStShut.setFirstTimestamp(null);
				
		        buffer = new BufferedReader(new FileReader(fileName));
		        
		        while(keepReading==true)
		        {
		        	linesProcessed++;
					line=buffer.readLine();
					// At end of file readLine returns null, so tail mode sleeps one second and
					// polls again; an interrupt during the sleep clears keepReading, which ends
					// the loop on the next check.
					if(line==null || line.length()==0)
		        	{
		        		//Sleep and try again.				
		        		try {Thread.sleep(1000);}
		        		catch (InterruptedException e)
		        		{
		        			Output.printTrace("Thread Interrupted will break from Read loop and complete",printfac,3);
		        			keepReading=false;
		        		}
		        		continue;
		        	}
					
		        	line=line.trim();
		        	DateSearchResult dsr;
		        	// The first date format found is cached in dft and reused for every later
		        	// line, so a file is assumed to keep one date format throughout.
		        	if(dft !=null)
		        	{
		        		dsr=dateMatcher.searchReuseFormat(line,dft);
		        	}
		        	else
		        	{
		        		dsr=dateMatcher.searchForDate(line,fileEntity);
		        		if(dsr != null)
		        		{
		        			dft=dsr.getDft();
		        		}
		        	}
		        		
					Date timestamp;
					
					if(dsr != null)
					{
						timestamp=dsr.getDateFound();
					}
					else
					{
						timestamp=null;
					}
					
					boolean foundValidTimestamp =false;
					
					if(timestamp != null)
					{
						Output.printTrace("Date Found: " + timestamp.toString(),printfac,3);
						// A dated line counts only if text remains once the date pattern is split
						// out; a line that is just a timestamp leaves foundValidTimestamp false
						// and is not matched.
						foundValidTimestamp =checkForValidString(line,dft);
						
						Properties.getInstance();
						if(Properties.isSupportMode)
						{
							timestampOffset.add(linesProcessed);
						}
						
						lastTimestamp=timestamp;

						//Lines dated before the saved restart point are skipped
						if((fileEntity.getAnalysisStarted() == true) && (timestamp.before(fileEntity.getAnalysisTimestamp())))
						{
							retroActiveAnalysis=false;
						}
						else
						{	
							retroActiveAnalysis=true;
						}
					}
					else
					{
						Output.printTrace(" String: " + line,printfac,4);
						Output.printTrace(" Not Date Found: ",printfac,4);
					}
					
					// Undated lines pass because foundValidTimestamp stays false when no date was
					// found; a dated line needs text beyond its date as well.
					if(retroActiveAnalysis==true && (timestamp == null  || foundValidTimestamp==true))
					{
							for(SearchString item:mySearchStrings)
							{
									// The first time a handleGeneric search string is reached on a
									// first pass, all generic events stored for this file are
									// deleted once, then firstAnalysis is cleared so it never
									// repeats during this run.
									if(item.getUseClass().contains("handleGeneric") && firstAnalysis==true)
			                        {

										Output.printTrace("Deleting Generic Events for : " + fileEntity.getFileName(),printfac,2);
										Generic.deleteAllbyFile(fileEntity.getFileName(),dbPutObject,dbGetObject);

			                                firstAnalysis=false;
			                        }
									// Each search string gets its wrapper again on every processed
									// line: hGeneric and hAlrtDbParam strings share the scan's
									// single object, all others get a fresh GlobalWrapper.
									if(item.getUseGlobalClass().equalsIgnoreCase("oracle.rat.tfa.analysis.Globals.hGeneric"))
									{ 
										item.setGlobalWrapper(hGen);
									}
									else if(item.getUseGlobalClass().equalsIgnoreCase("oracle.rat.tfa.analysis.Globals.hAlrtDbParam"))
									{ 
										item.setGlobalWrapper(hDbParam);
									}
									else
									{
										item.setGlobalWrapper(new GlobalWrapper());
									}

								//At this point we have a Search String
								if(item.ismatch(line))
								{
									
									// A critical event is recorded before the handler runs, and
									// only when zips are allowed, RT zip firing is enabled and
									// this search string generates a trim.
									if(Global.isAllowZips() && Global.isFireZipsInRT() && (item.getGenerateTrim()))
									{
										addCriticalEvent(lastTimestamp,line,item);
									}
									
									Output.printTrace("We got a Match",printfac,4);
									Output.printTrace("Will run Class : " + item.getUseClass(),printfac,4);
									// A new handler is created by reflection for each match, so
									// the named class must have a no-argument constructor and
									// implement ClassWrapper.
									ClassWrapper searchStringObject=(ClassWrapper)Class.forName(item.getUseClass()).newInstance();
									Calendar inNow = Calendar.getInstance();
									Date inDate = inNow.getTime(); 
							        Long inNowTS = inDate.getTime(); 
							    
							        // Example: a line dated two days ago gives diff 172800
							        // seconds, under the 604800-second week limit, so its handler
							        // runs; a line dated in the future fails the after() test and
							        // is skipped.
							        long diff = (inNowTS - lastTimestamp.getTime()) / 1000; // in seconds
							        if (inDate.after(lastTimestamp) && (diff < (7 * 24 * 60 * 60))) // Less than 1 week
							        {
										// The branches are tried in order and only the first match
										// runs, so a use class checked here wins over any
										// global-class branch below.
										if(item.getUseClass().equalsIgnoreCase("oracle.rat.tfa.analysis.handleAlertDbGeneralError"))
										{
										searchStringObject.run(fileEntity,dbPutObject,dbGetObject,line,lastTimestamp,item,hAlrtErr,dbStShut);
										}
									
										else if(item.getUseGlobalClass().equalsIgnoreCase("oracle.rat.tfa.analysis.Globals.hGeneric"))
											searchStringObject.run(fileEntity,dbPutObject,dbGetObject,line,lastTimestamp,item,hGen);
									
										else if(item.getUseGlobalClass().equalsIgnoreCase("oracle.rat.tfa.analysis.Globals.hAlrtDbParam"))
											searchStringObject.run(fileEntity,dbPutObject,dbGetObject,line,lastTimestamp,item,hDbParam,dbStShut);
										else if(item.getUseClass().equalsIgnoreCase("oracle.rat.tfa.analysis.handleAlertClusterEviction"))
										{
											searchStringObject.run(fileEntity,dbPutObject,dbGetObject,line,lastTimestamp,item,hCluEvic);
										}
										else if(item.getUseClass().equalsIgnoreCase("oracle.rat.tfa.analysis.handleAlertClusterReconfiguration"))
										{
											searchStringObject.run(fileEntity,dbPutObject,dbGetObject,line,lastTimestamp,item);
										}
										else if(item.getUseClass().equalsIgnoreCase("oracle.rat.tfa.analysis.handleAdrIncident"))
										{
											handleAdrIncident handleAdrIncidentObj=new handleAdrIncident();
											handleAdrIncidentObj.run(fileEntity,dbPutObject,dbGetObject,line,lastTimestamp,item);
											
										}
										else if(item.getUseGlobalClass().equalsIgnoreCase("NONE"))
											searchStringObject.run(fileEntity,dbPutObject,dbGetObject,line,lastTimestamp,item);
							        }
							        // The startup/shutdown handler runs outside the one-week
							        // window, so it also sees older lines.
							        if(item.getUseClass().equalsIgnoreCase("oracle.rat.tfa.analysis.handleAlertDbStartShut"))
									{
										searchStringObject.run(fileEntity,dbPutObject,dbGetObject,line,lastTimestamp,item,dbStShut);
									}
									
								}
							}
							
							if(linesProcessed - lastRecordedLine >= 500)
							{
								Output.printTrace("Saving restart point after 500 lines",printfac,3);
								if(Global.getSaveRestartPoint())
								{
									fileEntity.setAnalysisTimestamp(lastTimestamp);
									dbPutObject.storeFileEntity(fileEntity);
								}
								lastRecordedLine=linesProcessed;
							}
					}
				}
				buffer.close();
			}
			else
			{
				//************************** ON DEMAND MODE ***************************************************************

				int linesProcessed=0;
				int lastRecordedLine=0;
				String line;
			
				BufferedReader buffer=null;
				
				DateFormatType dft=null;
				hAlrtDbStartShut dbStShut = new hAlrtDbStartShut();
				hAlrtDbGenErr hAlrtErr=new hAlrtDbGenErr();
				hAlrtDbParam hDbParam=new hAlrtDbParam();
				hGeneric hGen = new hGeneric();
				hAlrtCluEviction hCluEvic=new hAlrtCluEviction();
				
				hAlrtErr.setFileName(null);
				hAlrtErr.setParamValue("FALSE");
				hDbParam.setParamValue("FALSE");
				dbStShut.setFoundShutdown("FALSE");
				dbStShut.setFoundStartup("FALSE");
				dbStShut.setStartup(new InstanceStartup());
				dbStShut.setShutdown(new InstanceShutdown());
				dbStShut.setFirstTimestamp(null);
				
		        buffer = new BufferedReader(new FileReader(fileName));
		       
				// On-demand mode stops at end of file or when keepReading is cleared, without
				// waiting for new lines.
				while ((line = buffer.readLine()) != null && keepReading) 
		        {
					linesProcessed++;
					
					Output.printTrace("String is : " + line,printfac,4);
					line=line.trim();
					
					// Blank lines still advance linesProcessed, so offsets and the 500-line save
					// count physical lines read.
					if (line.length() > 0)
					{
						DateSearchResult dsr;
			        	if(dft !=null)
			        	{
			        		dsr=dateMatcher.searchReuseFormat(line,dft);
			        	}
			        	else
			        	{
			        		dsr=dateMatcher.searchForDate(line,fileEntity);
			        		if(dsr != null)
			        		{
			        			dft=dsr.getDft();
			        		}
			        	}
			        		
						Date timestamp;
						
						if(dsr != null)
						{
							timestamp=dsr.getDateFound();
						}
						else
						{
							timestamp=null;
						}
						
						
						if(timestamp != null)
						{
							Output.printTrace("Date Found: " + timestamp.toString(),printfac,4);
							Properties.getInstance();
							if(Properties.isSupportMode)
							{
								timestampOffset.add(linesProcessed);
							}
							lastTimestamp=timestamp;
							if((fileEntity.getAnalysisStarted() == true) && (timestamp.before(fileEntity.getAnalysisTimestamp())))
								retroActiveAnalysis=false;
							else
							retroActiveAnalysis=true;
						}
						else
						{
							Output.printTrace(" String: " + line,printfac,4);
							Output.printTrace(" Not Date Found: ",printfac,4);
						}
						
						Output.printTrace(" Might Process: " + line,printfac,3);
						
						// In this mode search strings are tried only on lines where no date was
						// found, and only while retroActiveAnalysis is true.
						if(retroActiveAnalysis==true && timestamp==null)
							
						{
							//Will Process the line
							Output.printTrace(" Will Process: ",printfac,3);
							
							for(SearchString item:mySearchStrings)
							{
								//At this point we have a Search String
								if(item.getUseClass().contains("handleGeneric") && firstAnalysis==true)
		                        {

									Output.printTrace("Deleting Generic Events for : " + fileEntity.getFileName(),printfac,2);
									Generic.deleteAllbyFile(fileEntity.getFileName(),dbPutObject,dbGetObject);

		                                firstAnalysis=false;
		                        }
								if(item.getUseGlobalClass().equalsIgnoreCase("oracle.rat.tfa.analysis.Globals.hGeneric"))
								{ 
									item.setGlobalWrapper(hGen);
								}
								else if(item.getUseGlobalClass().equalsIgnoreCase("oracle.rat.tfa.analysis.Globals.hAlrtDbParam"))
								{ 
									item.setGlobalWrapper(hDbParam);
								}
								else
								{
									item.setGlobalWrapper(new GlobalWrapper());
								}
								if(item.ismatch(line))
								{
																	
									if(Global.isAllowZips() && Global.isFireZipsInOD() && (item.getGenerateTrim()))
									{
										addCriticalEvent(lastTimestamp,line,item);
									}
									
									Output.printTrace("We got a Match",printfac,4);
									Output.printTrace("Will run Class : " + item.getUseClass(),printfac,4);
									ClassWrapper searchStringObject=(ClassWrapper)Class.forName(item.getUseClass()).newInstance();
									
									Output.printTrace("searchString : " + item.getSearchString() + " string : " + line +  " timestamp : " + lastTimestamp,printfac,3); 
									LogFile.writeLog("searchString : " + item.getSearchString() + " string : " + line +  " timestamp : " + lastTimestamp);

									// Unlike tail mode, no age window applies here, and the
									// startup/shutdown handler is the first branch tried.
									if(item.getUseClass().equalsIgnoreCase("oracle.rat.tfa.analysis.handleAlertDbStartShut"))
									{
										searchStringObject.run(fileEntity,dbPutObject,dbGetObject,line,lastTimestamp,item,dbStShut);
										
									}
									else if(item.getUseClass().equalsIgnoreCase("oracle.rat.tfa.analysis.handleAlertDbGeneralError"))
									{
										searchStringObject.run(fileEntity,dbPutObject,dbGetObject,line,lastTimestamp,item,hAlrtErr,dbStShut);
									}
									
									else if(item.getUseGlobalClass().equalsIgnoreCase("oracle.rat.tfa.analysis.Globals.hGeneric"))
										searchStringObject.run(fileEntity,dbPutObject,dbGetObject,line,lastTimestamp,item,hGen);
									
									else if(item.getUseGlobalClass().equalsIgnoreCase("oracle.rat.tfa.analysis.Globals.hAlrtDbParam"))
									{
										searchStringObject.run(fileEntity,dbPutObject,dbGetObject,line,lastTimestamp,item,hDbParam,dbStShut);
									}
									else if(item.getUseClass().equalsIgnoreCase("oracle.rat.tfa.analysis.handleAlertClusterEviction"))
									{
										searchStringObject.run(fileEntity,dbPutObject,dbGetObject,line,lastTimestamp,item,hCluEvic);
									}
									else if(item.getUseClass().equalsIgnoreCase("oracle.rat.tfa.analysis.handleAlertClusterReconfiguration"))
									{
										searchStringObject.run(fileEntity,dbPutObject,dbGetObject,line,lastTimestamp,item);
									}
									else if(item.getUseGlobalClass().equalsIgnoreCase("NONE"))
										searchStringObject.run(fileEntity,dbPutObject,dbGetObject,line,lastTimestamp,item);
								
								}
							}
							
							if(linesProcessed - lastRecordedLine >= 500)
							{
								Output.printTrace("Saving restart point after 500 lines",3);
								if(Global.getSaveRestartPoint())
								{
									fileEntity.setAnalysisTimestamp(lastTimestamp);
									dbPutObject.storeFileEntity(fileEntity);
								}
								lastRecordedLine=linesProcessed;
							}
						}
					}					
		        }
				
				buffer.close();
			}
		 }
		catch (BogusException e)
		{
			Output.printTrace("File Type is Null or No Search strings specified for this file type",1);
		}
	    catch (FileNotFoundException e) 
	    { 
	    	e.printStackTrace(); 
	    } 
	    catch (IOException e) 
	    {
	    	e.printStackTrace();
	    } 
	    catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} 
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Runs after normal completion and after any caught exception, so a failed scan still
		// saves whatever lastTimestamp was last reached.
		if(Global.getSaveRestartPoint())
		{
			Output.printTrace("Saving the restart point for this file : " + lastTimestamp,printfac,3);
			fileEntity.setAnalysisStarted();
			fileEntity.setAnalysisTimestamp(lastTimestamp);
			dbPutObject.storeFileEntity(fileEntity);
		}
		
		Properties.getInstance();
		// In support mode the collected line offsets are stored with the file entity, which is
		// written again.
		if(Properties.isSupportMode)
		{
			fileEntity.setTimestampOffset(timestampOffset);
			dbPutObject.storeFileEntity(fileEntity);
		}
		
		LogFile.writeLog("DriverMT: Completed : " + Utilities.getDateTime());
		Output.printTrace("DriverMT: Completed : " + Utilities.getDateTime(),printfac,3);
	}
	
	/**
	 * Clears the shared flag; tail mode notices it on its next loop check or when interrupted
	 * during its one-second sleep.
	 */
	public void interruptRTScan()
	{
		keepReading=false;
	}

	public void interruptODScan()
	{
		keepReading=false;
	}


	
	/**
	 * Sets up Properties with a fixed home directory, turns on tracing, disables restart saving,
	 * looks up one alert log's file entity and loads all search strings.
	 */
	public static void main(String[] args)
	{
		Output out=new Output();
		Properties prop=Properties.getInstance("C:" + File.separator + "tfa_home");
		DbGet dbGet=new DbGet();
		
			File alertLog=new File("C:" + File.separator + "temp" + File.separator + "alert" + File.separator + "alert_OVS1.log");
			Global.tracingOn=true;
			Global.setSaveRestartPoint(false);
			FileEntity testFile=dbGet.lookupFile(alertLog.getAbsolutePath());
			Vector<SearchString> searchStrings = new Vector<SearchString>();
			Output.printTrace("Loading All Seach Strings",3);
			searchStrings = AllSearchStrings.getInstance().getSearchStrings();
	}
		
	
	/**
	 * Compares the two values as Long objects; on a tie, First is returned, e.g. getMax(5, 5)
	 * gives 5.
	 */
	private Long getMax(long First, long Second)
	{
		Long FirstOne=new Long(First);
		Long SecondOne=new Long(Second);
		
		int Compare=FirstOne.compareTo(SecondOne);
		
		if(Compare>=0)
			return First;
		else
			return Second;
	}
	
	/**
	 * Builds a zip action for a time window ending at the event timestamp and starting earlier by
	 * the event's start trim buffer.
	 */
	private void fireTrimZip(Map<String, Object> event, boolean emptyEnd) {
		Date eventEnd = (Date) event.get("timestamp");
		long trimBeforeTs = 0;
		trimBeforeTs = (Long) event.get("event_start_trim_buffer");

		// Example: a timestamp of 10:00:00 with a trim buffer of 3600000 ms gives a window
		// starting at 09:00:00.
		long endMillis = eventEnd.getTime() - trimBeforeTs;

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(endMillis);
		Date eventStart = cal.getTime();

		Output.print("Firing trim zip : " + eventStart + " " + eventEnd);
		// With emptyEnd the end becomes the current time, after the logged window has already been
		// printed with the event's own end.
		if (emptyEnd) {
			eventEnd = Calendar.getInstance().getTime();
		}

		String hostname = new Host().getHostname().trim();
		// The zip name is the current epoch milliseconds plus ".zip", so two calls in the same
		// millisecond produce the same name.
		String zipName = System.currentTimeMillis() + ".zip";

		String dateStartFormat = "MMM/dd/yyyy HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(dateStartFormat);
		String startDate = sdf.format(eventStart);
		String endDate = sdf.format(eventEnd);
		// Dates are formatted as MMM/dd/yyyy HH:mm:ss, so each date argument itself contains a
		// space between date and time.
		String args = " -s " + startDate + " -e " + endDate + " -z "
				+ zipName;
		Output.print("Args for trim zip : " + args);

		Action action = new Action("ziptracesfordates", hostname,
				"TFAScanning", args);
		List metadata = (List) event.get("events");
		action.setMetadata(metadata);

		action.store();
	}
	
	/**
	 * Records a matched line as a critical event at most once per key of timestamp, file name,
	 * line and search string, all trimmed.
	 */
	private void addCriticalEvent(Date timestamp,String line,SearchString searchString)
	{
		EventMapKey ek = new EventMapKey(timestamp, fileEntity.getFileName().trim(),line.trim(),searchString.getSearchString().trim());

		EventMapDA eventMapDa=new EventMapDA();
		EventMapEntity em=eventMapDa.pIdx.get(ek);
		
		// A new entity is stored and then added to the global critical events; an existing one is
		// not stored again but is still added, so a repeated match reaches the global list each
		// time.
		if(em==null)
		{
			EventMapEntity eventMapEntity=new EventMapEntity(timestamp,line.trim(),searchString.getSearchString().trim(),
					searchString.getEventStartTrimBuffer(),searchString.getEventEndTrimBuffer(),
					fileEntity.getFileName().trim(),searchString.getExtraFilesToCollect());
								
			Output.printTrace("SearchString " + searchString.getSearchString(),printfac,3);
			Output.printTrace("Adding critical event to criticalEvents at : " + eventMapEntity.getTimestamp() + ":" + line + ":" + fileEntity.getFileName(),printfac,3);
			Output.printTrace("Storing eventMapEntity",printfac,3);
			
			eventMapEntity.store();
			Global.addToCriticalEvents(eventMapEntity);
		}
		else
		{
			Output.printTrace("eventMapEntity already exists in BDB",printfac,3);
			Output.printTrace("SearchString " + searchString.getSearchString(),printfac,3);
			Output.printTrace("Adding critical event to criticalEvents at : " + em.getTimestamp() + ":" + line + ":" + fileEntity.getFileName(),printfac,3);
			Global.addToCriticalEvents(em);
		}
	}
	
	
	/**
	 * Builds fresh SearchString objects carrying only the listed fields, each with its own new
	 * GlobalWrapper, so the setGlobalWrapper calls in run act on these copies rather than on the
	 * caller's entries.
	 */
	private void createPrivateCopy(Vector<SearchString> allSearchStrings)
	{
		this.allSearchStrings = new Vector<SearchString>();
		for(SearchString item:allSearchStrings)
		{	
			// This is to clean up the SearchString so as to minimalize howmuch memory is used
			//This wil be a private Copy
			SearchString reducedSearchString = new SearchString();
			reducedSearchString.setClass(item.getUseClass());
			reducedSearchString.setEventEndTrimBuffer(item.getEventEndTrimBuffer());
			reducedSearchString.setEventStartTrimBuffer(item.getEventStartTrimBuffer());
			reducedSearchString.setEventId(item.getEventId());
			reducedSearchString.setGenerateTrim(item.getGenerateTrim());
			reducedSearchString.setGlobalClass(item.getUseGlobalClass());
			reducedSearchString.setGlobalWrapper(new GlobalWrapper());
			reducedSearchString.setLinesToProcess(item.getLinesToProcess());
			reducedSearchString.setSearchFile(item.getSearchFile());
			reducedSearchString.setSearchString(item.getSearchString());
			reducedSearchString.setSearchEndString(item.getSearchEndString());
			reducedSearchString.setExtraFilesToCollect(item.getExtraFilesToCollect());
			this.allSearchStrings.add(reducedSearchString);
		}
	}
	
	
	/**
	 * Splits the line on the regular expression of the cached date format and returns true as soon
	 * as any non-empty piece is left, meaning the line holds text besides the date; if every piece
	 * is empty, the result is false.
	 */
	private boolean checkForValidString(String line,DateFormatType dft)
	{
		boolean valid=false;
		String[] pieces=line.split(dft.getDatePatternExpression());
		
		for(String item:pieces)
		{
			if(item!=null && item.length()>0)
			{
				valid=true;
				break;
			}
		}
		return valid;
		
	}

}
