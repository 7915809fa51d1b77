/*
 * Holds the state of one download in memory: its URL, file name and destination, total size and
 * bytes done, and per-part arrays for completion flags, byte progress and speed samples. The part
 * count given to the constructor fixes the length of all three arrays, and chunk indexes passed to
 * the setters must lie in 0 to parts-1. Fields with no value yet hold -1 or null. The array
 * getters return the arrays themselves, so changes made through them are seen by every holder of
 * this object.
 */
package com.garsalor.download;

public class DownloadStatus {
	private String URL, fileName, downloadLocation;
	private int status, errorCode, DOWNLOAD_PARTS;
	private boolean req_credentials;
	private int req_type;
	private String usr, psw;
	private long totalSize, downloaded;
	private SpeedPair[] speeds;
	private boolean[] chunkStates;
	private boolean supportParts;
	private long completedTime, addedTime;
	
	private long[] chunkProgress;
	
	/**
	 * Defaults are set first, then the arguments replace URL, fileName, status, parts, range
	 * support and added time. For nparts 4, chunkStates starts as four false, chunkProgress as
	 * four 0 and speeds as four SpeedPair(-1, -1); a negative nparts makes array creation throw
	 * NegativeArraySizeException.
	 */
	public DownloadStatus(String URL, String fileName, int status, 
			int nparts, boolean supports, long added) 
	{
		errorCode=-1;
		downloadLocation=null;
		totalSize=-1;
		downloaded=-1;
		DOWNLOAD_PARTS=-1;
		req_credentials=false;
		req_type=-1;
		usr=null;
		psw=null;
		completedTime=-1;
		speeds=null;
		addedTime=-1;
		
		this.URL=URL;
		this.fileName=fileName;
		this.status=status;
		this.DOWNLOAD_PARTS=nparts;
		this.chunkStates = new boolean[DOWNLOAD_PARTS];
		this.chunkProgress=new long[DOWNLOAD_PARTS];
		speeds=new SpeedPair[DOWNLOAD_PARTS];
		
		for(int i=0; i<speeds.length; i++)
		{
			// Each slot gets its own SpeedPair so setSpeeds can change it in place without a null
			// check.
			speeds[i]=new SpeedPair(-1, -1L);
		}
		
		this.supportParts=supports;
		this.addedTime=added;
	}
	
	public String getURL()
	{
		return URL;
	}
	
	public String getFileName()
	{
		return fileName;
	}

	public String getDownloadLocation()
	{
		return downloadLocation;
	}
	
	public void setDownloadLocation(String location)
	{
		downloadLocation=location;
	}
	
	public int getDOWNLOAD_PARTS() {
		return DOWNLOAD_PARTS;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long size)
	{
		totalSize=size;
	}

	public long getDownloaded() {
		return downloaded;
	}	
	
	public void setDownloaded(long downloaded)
	{
		this.downloaded=downloaded;
	}

	public int getStatus()
	{
		return status;
	}
	
	public void setStatus(int status)
	{
		this.status=status;
	}
	
	public void setChunk(int chunk, boolean value)
	{
		chunkStates[chunk]=value;
	}

	public boolean[] getChunkArray()
	{
		return chunkStates;
	}
	
	public void setChunkProgress(int chunk, long value)
	{
		chunkProgress[chunk]=value;
	}

	public long[] getChunkProgress()
	{
		return chunkProgress;
	}

	public void setSupportsRange(boolean mysupport)
	{
		supportParts=mysupport;
	}
	
	public boolean supporstRange()
	{
		return supportParts;
	}
	
	public long getAddedTime()
	{
		return addedTime;
	}
	
	public long getCompletedTime()
	{
		return completedTime;
	}

	public void setCompletedTime(long time) {
		completedTime=time;
	}

	public SpeedPair[] getSpeeds()
	{
		return speeds;
	}

	/**
	 * Changes the sample for part offset in place; an offset outside 0 to parts-1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setSpeeds(int offset, int bytes, long time) 
	{
		speeds[offset].setSpeed(bytes);
		speeds[offset].setTime(time);
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errc) {
		errorCode=errc;
	}

	public boolean reqCredentials() {
		return req_credentials;
	}

	public void setReqCredentials(boolean val) {
		req_credentials=val;
	}

	public int getReq_type() {
		return req_type;
	}

	public void setReq_type(int req_type) {
		this.req_type = req_type;
	}

	public String getUsr() {
		return usr;
	}

	public void setUsr(String usr) {
		this.usr = usr;
	}

	public String getPsw() {
		return psw;
	}

	public void setPsw(String psw) {
		this.psw = psw;
	}
}
