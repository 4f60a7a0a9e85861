/*
 * A mutable record of a state, a timestamp, an index, a label, a count, a priority, a size and a
 * fire time, each with its own getter and setter. No setter checks or couples its value, and
 * nothing is synchronized.
 */
package app.backup;

public final class StatusRecord
{
	/**
	 * Until their setters run, the numeric fields read as zero and label as null.
	 */
	private  int state;
	private  long timestamp;
	private  int index;
	private String label;
	private int count;
	private int priority;
	private long size;
	/** When the record is due, on the elapsedRealtime clock. */
	private long fireTime;
	
	public final int getState()
	{
		return state;
	}
	public final long getTimestamp()
	{
		return timestamp;
	}
	public final int getIndex()
	{
		return index;
	}
	public final String getLabel()
	{
		return label;
	}
	public final int getCount()
	{
		return count;
	}
	public final int getPriority()
	{
		return priority;
	}
	public final long getSize()
	{
		return size;
	}
	public final void setState(int state)
	{
		this.state = state;
	}
	public final void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public final void setIndex(int index)
	{
		this.index = index;
	}

	/**
	 * Any string, including null or empty, is stored as given.
	 */
	public final void setLabel(String label)
	{
		this.label = label;
	}
	public final void setCount(int count)
	{
		this.count =  count;
	}
	public final void setPriority(int priority)
	{
		this.priority = priority;
	}
	public final void setSize(long size)
	{
		this.size = size;
	}
	public final long getFireTime()
	{
		return fireTime;
	}
	/**
	 * Accepts any long, including negative values, without comparing it to timestamp.
	 */
	public final void setFireTime(long fireTime)
	{
		this.fireTime = fireTime;
	}
}
