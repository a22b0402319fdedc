/*
 * Handles one log line for a generic event type described by a SearchString. A line that fully
 * matches the search pattern starts a new Generic record, which is stored under file name,
 * timestamp, event id and sequence number and registered with the hGeneric holder. A line that
 * does not match is appended to the record the holder keeps for that id, until the line limit is
 * reached or the end pattern matches, either of which clears the holder's flag. Static helpers
 * print every stored Generic or write them all as XML.
 */
package oracle.rat.tfa.analysis;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Date;

import oracle.rat.tfa.ClassWrapper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.analysis.Globals.hGeneric;
import oracle.rat.tfa.db.DataAccessor.DatabaseGeneralErrorDA;
import oracle.rat.tfa.db.DataAccessor.GenericDA;
import oracle.rat.tfa.db.DbGet;
import oracle.rat.tfa.db.DbPut;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.entitykey.GenericKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

public class handleGeneric extends ClassWrapper {
	@Override
	public void run(FileEntity file, DbPut dbput, DbGet dbget, String new_string, Date timestamp, SearchString sstr,
			hGeneric tfa_global) {

		try {

			String eventTypeID = sstr.getEventId();
			String terminateString = sstr.getSearchEndString();
			// A non-numeric line count throws here; the outer catch only prints it, so the line is
			// dropped.
			Integer numberOfLines = Integer.parseInt(sstr.getLinesToProcess());
			Integer count = 0;

			GenericDA ga = new GenericDA();

			Output.printTrace("String in handlegeneric is  : " + new_string.toString(), 2);
			// String.matches needs the whole line to match the regex, not just a part of it.
			if (new_string.matches(sstr.getSearchString())) {
				Output.printTrace("Handling New Generic : " + eventTypeID, 2);

				// Looks for the first free sequence number from 1 on, so that events sharing file,
				// timestamp and id do not overwrite each other.
				for (int i = 1; count == 0; i++) {
					GenericKey new_disk_key = new GenericKey(file.getFileName(), timestamp, eventTypeID, i);
					Output.printTrace("About to get the Key - Count is : " + i, 3);
					// Example: if sequences 1 and 2 already exist for this file, timestamp and id,
					// the third lookup returns null and count becomes 3.
					Generic generic_entity = ga.pIdx.get(new_disk_key);
					if (generic_entity == null) {
						Output.printTrace("Did not find an Entry - Count is : " + i, 3);
						count = i;
						break;
					} else {
						Output.printTrace("Found an Entry - Count is : " + i, 2);
						if (Global.printAllEntities || tfa_global.getPrintEntity()) {
							generic_entity.print();
						}
					}
				}

				// The sequence found above becomes part of the key, so the put adds a record
				// rather than replacing an earlier one.
				Generic gen_event = new Generic(file.getFileName(), timestamp, new_string, eventTypeID, numberOfLines,
						count);
				ga.pIdx.put(gen_event);

				// Registering the event here is what lets later non-matching lines find it through
				// getGenericEntity.
				tfa_global.addEventInfo(eventTypeID, numberOfLines, gen_event);
				Output.printTrace("Just added hGeneric.Event for : " + eventTypeID, 3);
			} else {

				Output.printTrace("Should be adding new lines", 3);
				Output.printTrace("EventTypeId : " + eventTypeID.toString(), 3);
				Generic genEntity = tfa_global.getGenericEntity(eventTypeID);

				// With nothing held for this id, the line is only traced and otherwise ignored.
				if (genEntity != null) {

					Output.printTrace("linecount : " + numberOfLines + " :: from Entity : "
							+ genEntity.getNumberOfLines(), 2);

					// The line is appended, and the record is put again to save it, only while the
					// configured limit exceeds the entity's getNumberOfLines value; otherwise the
					// event is closed.
					if (numberOfLines > genEntity.getNumberOfLines()) {
						genEntity.addLine(new_string);
						genEntity.setEventLastTime(timestamp);
						ga.pIdx.put(genEntity);
					} else {
						tfa_global.setParamValue(eventTypeID, false);
						if (Global.printAllEntities || tfa_global.getPrintEntity()) {
							genEntity.print();
						}
					}

					// This check runs even after an append, so a terminating line is both stored
					// and closes the event.
					if (new_string.matches(terminateString)) {
						Output.printTrace("Found End String : " + terminateString, 3);
						tfa_global.setParamValue(eventTypeID, false);
						if (Global.printAllEntities || tfa_global.getPrintEntity()) {
							genEntity.print();
						}
					}

				} else {
					Output.printTrace("+++++ It is null here ++++++", 2);
				}
			}
		} catch (Exception e) {
			// Any failure, including database errors, is printed and swallowed; the caller sees
			// normal return.
			e.printStackTrace();
		}

	}

	public static void printAll() {
		printGeneric();
	}

	public static void dumpXml() {
		try {
			// FileWriter without append truncates the target, so each dump replaces the previous
			// file.
			FileWriter fileWriter = new FileWriter(Properties.genericXMLFile);
			BufferedWriter fileHandle = new BufferedWriter(fileWriter);
			dumpXml(fileHandle);
			// Closing the buffered writer first flushes its pending output to the file.
			fileHandle.close();
			fileWriter.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void dumpXml(BufferedWriter fileHandle) {
		try {
			// An empty store still yields a well-formed document with just the root element.
			fileHandle.write("<genericevents>\n");
			dumpGenericXml(fileHandle);
			fileHandle.write("</genericevents>\n");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void printGeneric() throws DatabaseException {

		DatabaseGeneralErrorDA ga = new DatabaseGeneralErrorDA();
		EntityCursor<Generic> gen_cursor = DbManager.getInstance().getAllEntities(Generic.class).entities();
		try {
			for (Generic entity : gen_cursor) {
				entity.print();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The cursor is closed in finally so it is released even when printing fails.
			gen_cursor.close();
		}

	}

	public static void dumpGenericXml(BufferedWriter fileHandle) throws DatabaseException {
		GenericDA ga = new GenericDA();
		EntityCursor<Generic> generic_cursor = DbManager.getInstance().getAllEntities(Generic.class).entities();
		try {
			for (Generic entity : generic_cursor) {
				// Each entity supplies its own XML fragment, written in cursor order.
				fileHandle.write(entity.dumpXml());
			}
		} catch (Exception e) {
			e.printStackTrace();
			e.printStackTrace();
		} finally {
			generic_cursor.close();
		}
	}

	public static void main(String[] args) {
		// Properties is initialised with a fixed home directory before any entities are printed or
		// dumped.
		Properties.getInstance("C:" + File.separator + "tfa_home");
		printAll();
		dumpXml();
	}

}
