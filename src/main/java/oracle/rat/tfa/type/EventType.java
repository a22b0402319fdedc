package oracle.rat.tfa.type;

import oracle.rat.tfa.entity.Generic;

/**
 * The open generic event of one event id, kept by hGeneric while the lines after its first line
 * are collected. A new event type collects more lines until unsetMorelines is called.
 */
public class EventType
{
	private String eventTypeId;
	private Integer lines;
	private Generic genericEntity;
	private boolean moreLines = true;

	public EventType(String eventTypeId, Integer lines, Generic genericEntity)
	{
		this.eventTypeId = eventTypeId;
		this.lines = lines;
		this.genericEntity = genericEntity;
	}

	public String getEventTypeId()
	{
		return eventTypeId;
	}

	public Integer getLines()
	{
		return lines;
	}

	public void setLines(Integer lines)
	{
		this.lines = lines;
	}

	public void incrementLines()
	{
		lines = (lines == null) ? 1 : lines + 1;
	}

	public Generic getGenericEntity()
	{
		return genericEntity;
	}

	public void setGenericEntity(Generic genericEntity)
	{
		this.genericEntity = genericEntity;
	}

	public boolean getMoreLines()
	{
		return moreLines;
	}

	public void setMoreLines()
	{
		moreLines = true;
	}

	public void unsetMorelines()
	{
		moreLines = false;
	}
}
