/*
 * Holds a loaded page's content and resources: element data as chunks, binary blobs, attributes
 * and link tables. When storage is set, blobs and chunks are written to that record cache and only
 * their ids stay in memory; otherwise the bytes are kept in the blobs and chunks arrays. Each
 * appendBlob call adds one entry to blobs and to the flow's labels, and one to blobIds when
 * storage is set, so a blob index names the same blob in each array.
 */
package com.zalvodor.m.layout;

import com.zalvodor.app.AppState;
import com.zalvodor.elements.Element;
import com.zalvodor.core.text.RecordCache;
import com.zalvodor.core.text.RecordPageStore;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.app.command.BackgroundTask;
import com.zalvodor.media.util.RmsConverter;
import com.zalvodor.media.util.TextUtil;

import javax.microedition.lcdui.Font;

/**
 * In-memory representation of a loaded page (content chunks, elements, blobs,
 * attributes and storage handles).
 */
public class Page extends com.zalvodor.core.tags.Page {
	public Font font;
	
	public String title=null;
	public String charset=null;
	
	
	
	public int[] pageIds;
	
	
	
	/**
	 * Element data of the page, one array of chunks per entry.
	 */
	public byte chunks[][][]=new byte[0][][];
	/**
	 * Indices belonging to the entries of {@link #chunks}.
	 */
	public int chunkIndexes[][]=new int[0][];
	public String[] resourceNames=new String[0];
	public int[] resourceSizes=new int[0];
	
	public int currentIndex = -1;

	private String[] keyNames;
	private Object[] keyValues;

	/**
	 * Updates the value in place when the key is already present, and otherwise appends the key
	 * and the value to the parallel keyNames and keyValues arrays, so each key is held at most
	 * once.
	 */
	public void putAttribute(String key, Object value) {
		int position = TextUtil.indexOfString(this.keyNames, key);
		if (position >= 0) {
			this.keyValues[position] = value;
		} else {
			this.keyNames = TextUtil.appendString(this.keyNames, key);
			this.keyValues = TextUtil.appendObject(this.keyValues, value);
		}
	}

	/**
	 * Returns null both for an absent key and for a key that was stored with a null value.
	 */
	public Object getAttribute(String key) {
		int position = TextUtil.indexOfString(this.keyNames, key);
		if (position < 0) {
			return null;
		}
		return this.keyValues[position];
	}
	
	
	public int[] offsets=null;
	
    public int length=0;
	
	
    public String name="";
    
    public String baseUrl = null;
    public String mimeType = null;
    public byte blobs[][] = new byte[0][];
    public int blobIds[] = new int[0];
    
    
    
    
    public StyleState store = new StyleState();

    public int getLength() {
        return length;
    }
  
    
    public int revision = 0;
    
    
    public RecordCache storage=null;
    
    
    public Element[] elements;
    public int elementCount=0;
    
    
    
    public String uri="";

    
    public int minPos = -1;
    public int maxPos = -1;
	public String contentType;
	public String description="";
    
	public int flags=0;
	public int[] sizes=null;
	public int anchorIndex=-1;
	
	public int depth=0;
	
	public String[] attributeNames=new String[0];
	public Object[] attributeValues=new Object[0];
	

	public String[] linkNames=new String[0];
	public String[] linkTargets=new String[0];
	public boolean[] visited=new boolean[0];
	
	
	
	
	public String labelNames[]=new String[0];
	public int labelIds[]=new int[0];
	
	public boolean loaded=false;
	
	
	public BackgroundTask canvas=null;
	public Object[] extraData=null;
	public RecordCache extraStorage=null;
	
	/**
	 * Records cacheId in the flow's labels first. With storage set, the bytes are written through
	 * storage with the task's progress listener and the returned record id is appended to blobIds.
	 * data is then nulled, so blobs gets a null placeholder at the same index; state.task must
	 * therefore be set when storage is in use.
	 */
	public void appendBlob(byte[] data, String cacheId,Flow state) {
		state.labels=TextUtil.appendString(state.labels,cacheId);
		//cache
		if(this.storage!=null)
		{
			int id=this.storage.writeWithListener(data,state.task.progress);
			this.blobIds=TextUtil.appendInt(this.blobIds,id);
			data=null;
		}
		
		this.blobs=TextUtil.appendByteArray(this.blobs, data);
		
	}
	public void storeBlob(byte data[], byte indexes[])
	{
		RecordPageStore.appendRecord(data,indexes,this.storage);
	}
	
	
    public byte[] getBlob(int id) {
    	return loadBlob(id, null);
    }
    /**
     * Tries the in-memory copy first, then the stored record named in blobIds, then the page shown
     * in the main form; any exception yields null. For example, on a page whose blobs array is
     * empty and whose storage is null, loadBlob(3) is answered by the shown page's loadBlob(3)
     * when that page is a different one and holds blobs or blob ids.
     */
    public byte[] loadBlob(int id,BackgroundTask canvas) {
    	try
    	{
    		if(id<this.blobs.length&&this.blobs[id]!=null)
    			return this.blobs[id];
    		else if(id<this.blobIds.length&&this.storage!=null&&this.blobIds[id]>=0)
    		{
    			return this.storage.loadBlob(this.blobIds[id],canvas);
    		}
    		else
    		{
    			Page shownPage=(Page)AppState.instance.mainForm.page;
    			// no fallback if this page has blobs, is the current page or the current page has none
    			if(this.blobs.length>0||shownPage==null||this.equals(shownPage)||(shownPage.blobs.length<=0&&shownPage.blobIds.length<=0))
    				return null;
    			else
    				return shownPage.loadBlob(id,canvas);
    					
    		}
    	}
    	catch(Exception any)
    	{
    		return null;
    	}
    	
    }
    
   
  
    /**
     * Frees one blob slot without shrinking any array, so later indices keep their meaning.
     */
    public void clearBlob(int index,Flow state) {
    	if(this.storage!=null)
    	{
    		try {
				this.storage.delete(this.blobIds[index]);
			} catch (Exception e) {
				e.printStackTrace();
			}
    		
    		// Marking the id as -1 makes loadBlob skip storage for this index; a failed delete is
    		// only printed, and the id is still cleared.
    		this.blobIds[index]=-1;
    	}
    	if(this.blobs!=null&&this.blobs.length>index)
    		this.blobs[index]=null;
    	
    	if(state!=null&&state.labels!=null&&index<state.labels.length)
    		state.labels[index]=null;
    }
    
    
    
    
    /**
     * Without storage, the chunk replaces the last slot of chunks and of chunkIndexes, so compact
     * must have added that slot first. With storage, the chunk arrays are serialized and appended
     * as a single record together with the type indices as bytes.
     */
    public void addChunk(byte chunk[][], int types[])
    {
		// without storage the chunk is kept in memory
		if(this.storage==null)
		{
			this.chunks[this.chunks.length-1]=chunk;
			this.chunkIndexes[this.chunkIndexes.length-1]=types;
		}
		else
		{
			byte data[]=RmsConverter.serialiseByteArrays(chunk);
			byte indices[]=RmsConverter.intArrayToBytes(types);
			this.storeBlob(data, indices);
		}
    }
	
    /**
     * Decodes the elements of entry index, from storage records when storage is set or from the
     * in-memory chunk arrays otherwise; onlyLinks is passed through to the decoder.
     */
    public Element[] getItems(int index,boolean onlyLinks)
    {
    	if(this.storage!=null)
    		return RecordPageStore.readItems(index, this.storage,this,onlyLinks);
    	else
    		return PageLoader.decodeElements(this.chunkIndexes[index],this.chunks[index],this,onlyLinks);
    }
    
    
    
    
  
    /**
     * Acts only on in-memory pages: it grows chunks and appends a null entry to chunkIndexes,
     * giving the next addChunk a slot at the end.
     */
    public void compact() {
    	if(this.storage!=null) return;
		this.chunks=PageLoader.growByteArray(this.chunks);
		this.chunkIndexes=TextUtil.appendIntArray(this.chunkIndexes,null);
	}

	public Page()
    {
    	this.font=KeyCodes.defaultFont();
    }
	
	
    
	
}
