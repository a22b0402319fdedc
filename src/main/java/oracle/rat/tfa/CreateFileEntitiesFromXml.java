package oracle.rat.tfa;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.util.Output;

/**
 * Builds FileEntities from an inventory file in the FileEntity.dumpXML format
 * (for example the inventory_<cell>.xml files of the storage cells).
 * dumpXML opens and closes each record with "< file>" and "< /file>", which XML
 * parsers reject, and writes values unescaped, so the records are read by pattern
 * rather than with a parser. "<file>" and "</file>" are accepted as well.
 */
public class CreateFileEntitiesFromXml {

	/** one record, from its opening to its closing file tag */
	private static final Pattern FILE_PATTERN = Pattern.compile(
			"<\\s*file\\s*>(.*?)<\\s*/\\s*file\\s*>", Pattern.DOTALL);

	/** one field of a record, e.g. <size>1024</size> */
	private static final Pattern FIELD_PATTERN = Pattern.compile(
			"<([A-Za-z_]+)>(.*?)</\\1>", Pattern.DOTALL);

	private String xmlPath;

	private List<FileEntity> fileEntities;

	public CreateFileEntitiesFromXml(String xmlPath) {
		this.xmlPath = xmlPath;
	}

	/**
	 * Reads the file on the first call. A record without a file name or a numeric size is
	 * skipped; a missing or unreadable file gives an empty list.
	 */
	public List<FileEntity> getFileEntities() {
		if (fileEntities == null)
			fileEntities = readFileEntities();
		return fileEntities;
	}

	private List<FileEntity> readFileEntities() {
		List<FileEntity> entities = new ArrayList<FileEntity>();
		String content;

		try {
			// dumpXML output is written with FileWriter, i.e. the default charset
			content = new String(Files.readAllBytes(new File(xmlPath).toPath()),
					Charset.defaultCharset());
		} catch (IOException e) {
			Output.print("CreateFileEntitiesFromXml : IOException in reading "
					+ xmlPath);
			return entities;
		}

		Matcher fileMatcher = FILE_PATTERN.matcher(content);
		while (fileMatcher.find()) {
			Map<String, String> fields = new HashMap<String, String>();
			Matcher fieldMatcher = FIELD_PATTERN.matcher(fileMatcher.group(1));
			while (fieldMatcher.find()) {
				String value = fieldMatcher.group(2).trim();
				// dumpXML writes absent values as the text null
				if (!value.equals("null") && !fields.containsKey(fieldMatcher.group(1)))
					fields.put(fieldMatcher.group(1), value);
			}

			FileEntity fe = createFileEntity(fields);
			if (fe != null)
				entities.add(fe);
		}

		Output.printTrace("CreateFileEntitiesFromXml : " + entities.size()
				+ " file entities read from " + xmlPath, 3);
		return entities;
	}

	private FileEntity createFileEntity(Map<String, String> fields) {
		String fileName = fields.get("file_name");
		Long size = parseLong(fields.get("size"));

		if (fileName == null || size == null) {
			Output.printTrace("CreateFileEntitiesFromXml : skipping record without file name or size in "
					+ xmlPath + " : " + fileName, 2);
			return null;
		}

		FileEntity fe = new FileEntity();
		fe.setFileName(fileName);
		fe.setShortName(new File(fileName).getName());
		fe.setFileSize(size);
		fe.setFileType(fields.get("file_type"));
		fe.setDatabase(fields.get("database"));
		fe.setCluster(fields.get("cluster"));
		fe.setInstance(fields.get("instance"));
		fe.setComponent(fields.get("component"));
		fe.setBaseDirectory(fields.get("base_directory"));
		fe.setLastModified(parseDate(fields.get("last_modified")));
		fe.setHostName(fields.get("hostname"));
		fe.setFirstTimestamp(parseDate(fields.get("first_timestamp")));
		fe.setLastTimestamp(parseDate(fields.get("last_timestamp")));
		fe.setDatePattern(fields.get("date_pattern"));

		Long lines = parseLong(fields.get("lines"));
		if (lines != null)
			fe.setNumberOfLines(lines.intValue());
		Long rowsFirst = parseLong(fields.get("sampling_rows_first"));
		if (rowsFirst != null)
			fe.setSamplingRowNumberFirst(rowsFirst.intValue());
		Long rowsLast = parseLong(fields.get("sampling_rows_last"));
		if (rowsLast != null)
			fe.setSamplingRowNumberLast(rowsLast.intValue());
		Long sampleSize = parseLong(fields.get("sample_size"));
		if (sampleSize != null)
			fe.setSamplingSize(sampleSize.intValue());
		if (fields.get("use_df_only") != null)
			fe.setUseDfOnly(Boolean.parseBoolean(fields.get("use_df_only")));
		Long keepHeaderLines = parseLong(fields.get("keep_header_lines"));
		if (keepHeaderLines != null)
			fe.setKeepHeaderLines(keepHeaderLines.longValue());

		return fe;
	}

	private Long parseLong(String value) {
		if (value == null)
			return null;
		try {
			return Long.valueOf(value);
		} catch (NumberFormatException e) {
			Output.printTrace("CreateFileEntitiesFromXml : not a number : " + value, 2);
			return null;
		}
	}

	/**
	 * Dates are written with Date.toString(), e.g. "Mon Mar 05 14:07:01 UTC 2012".
	 */
	private Date parseDate(String value) {
		if (value == null)
			return null;
		SimpleDateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy",
				Locale.US);
		try {
			return df.parse(value);
		} catch (ParseException e) {
			Output.printTrace("CreateFileEntitiesFromXml : not a date : " + value, 2);
			return null;
		}
	}
}
