/*
 * Pairs a timestamp with a string, a SearchString and a FileEntity, and orders instances by
 * timestamp alone so that collections of them sort chronologically.
 */
package oracle.rat.tfa;

import java.util.Date;

import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.type.SearchString;

public class EventMap implements Comparable {

	private Date timestamp;
	private String str;
	private SearchString searchString;
	private FileEntity fileEntity;
	
	public EventMap(Date timestamp, String str, 
			SearchString searchString, FileEntity fileEntity)
	{
		this.timestamp = timestamp;
		this.str = str;
		this.searchString = searchString;
		this.fileEntity = fileEntity;
	}

	/**
	 * other is cast to EventMap, so comparing with another type throws ClassCastException. A null
	 * timestamp throws from Date.compareTo, and equal timestamps give 0 whatever the other fields
	 * hold.
	 */
	public int compareTo(Object other) {
		Date otherTimestamp = ((EventMap) other).getTimestamp();
		return timestamp.compareTo(otherTimestamp);
	}

	public void setTimestamp(Date timestamp)
	{
		this.timestamp = timestamp;
	}
	
	public Date getTimestamp()
	{
		return timestamp;
	}

	public void setStr(String str)
	{
		this.str = str;
	}
	
	public String getStr()
	{
		return str;
	}

	public void setSearchString(SearchString searchString)
	{
		this.searchString = searchString;
	}
	
	public SearchString getSearchString()
	{
		return searchString;
	}	

	public void setFileEntity(FileEntity fileEntity)
	{
		this.fileEntity = fileEntity;
	}
	
	public FileEntity getFileEntity()
	{
		return fileEntity;
	}
}
