package com.zalvodor.m.archive;

import com.zalvodor.m.layout.Flow;
import com.zalvodor.app.ui.ProgressCanvas;
import com.zalvodor.core.tags.Page;
import com.zalvodor.m.util.Resources;
import com.zalvodor.media.util.StreamHolder;
import com.zalvodor.media.util.TextUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Import of a ZIP content package: every entry is stored as a blob of the page,
 * the resources listed in imsmanifest.xml are then registered with the flow.
 *
 */
public class ContentPackageImporter {

	// XML tags in the manifest file
	private static String STARTTAG_RESOURCE="<resource ";
	private static String IDTAG_RESOURCE=" identifier=\"";
	private static String HREFTAG_RESOURCE=" href=\"";
	
	/**
	 * signature in zip files to test if we are reading a zip
	 */
	private static int[] signature=new int[] {0x50,0x4B,0x03,0x04};
	
	/**
	 * test the header bytes of the stream
	 * 
	 * @param fs the stream to test, it has to support reset()
	 * 
	 * @return true if we have archive
	 */
	public static boolean isZipStream(StreamHolder fs) {
		
		byte[] data=null;
		
		if(fs.data!=null) {
			data=fs.data;
		}else if(fs.stream!=null) {
			data=new byte[4];
			
			//read the first header bytes
			try {
				// A short read leaves the rest of data at 0; if reset fails, the bytes read stay
				// consumed.
				fs.stream.read(data);
				//rewind if possible
				try{
					fs.stream.reset();
				}catch (Exception e) {
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		return hasZipSignature(data);
	}
	
	/**
	 * test if the data has the zip signature
	 * 
	 * @param data
	 * 
	 * @return true if we have zip
	 */
	public static boolean hasZipSignature(byte[] data) {
		
		// data must hold at least four bytes. Bytes are signed, but all signature values are below
		// 0x80, so direct comparison works.
		int[] header=new int[] {data[0],data[1],data[2],data[3]};
		
		for(int i=0;i<signature.length;i++) {
			if(header[i]!=signature[i])
				return false;
		}
		
		return true;
	}
	
	/**
	 * import the ZIP into a local page and register the contained resources in a flow.
	 * Resources whose identifier starts with "xml" are added as items of the flow, all others get the label "l" + identifier.
	 * 
	 * @param p the page to import the entries into
	 * @param form the progress form to show the import progress, if null we don't show any progress
	 * @param f the flow to register the xmls to
	 * @param source the stream of the zip archive
	 * @param useStreamDirectly - true if the stream should be read from directly
	 * 
	 * @return true if ok
	 */
	public static boolean importContentPackage(Page p, ProgressCanvas form, Flow f,StreamHolder source,boolean useStreamDirectly) {
		 try{

			 if(source==null)
				 return false;

			 if(form!=null) {
				 // One unit in indeterminate mode; each entry and the manifest parse add an
				 // increment.
				 form.setTotal(1);
				 form.setIndeterminate(true);
				 form.requestRepaint();
			 }

			 ArchiveReader reader=source.data!=null?new ArchiveReader(new ByteArrayInputStream(source.data)):new ArchiveReader(source.stream,useStreamDirectly);

			 ArchiveEntry entry=null;

			 //extract all binary pieces contained in zip and store it in our cache
			 String[] ids=new String[0];
			 String[] filename=new String[0];
			 
			byte[] b = new byte[1024];

			 while ((entry = reader.getNextEntry()) != null) {

			 	filename=TextUtil.appendString(filename, entry.getName());
			 	
			 	ByteArrayOutputStream bao = new ByteArrayOutputStream();
			 	int n=0;
			 	while((n=reader.read( b, 0, b.length ))!=-1){
			 		bao.write(b,0,n);
			 	}
			 	// Example id: "0id" plus the time, then "_2" for the third entry.
			 	String id="0id"+System.currentTimeMillis();
			 	id+="_"+ids.length; // entries read within one clock tick stay distinct
			 	p.appendBlob(bao.toByteArray(),id,f);
		
				if(form!=null)
						form.increment(1);
					
					ids=TextUtil.appendString(ids, id);
					
					bao=null;
					id=null;
				 Resources.reset();
			 }
			 
			 // The source is closed before the manifest is parsed, since all entries are already
			 // stored as blobs.
			 if(source.open)
				 source.close(false);
			 
			 Resources.reset();
			 
			 byte[] bytes=null;
			 String manifest=null;
			 int pos;
			 //find the manifest.xml
			 for(int index=0;index<filename.length;index++) {
				 // Only an entry named exactly imsmanifest.xml at the top level matches. Without
				 // one, manifest stays null and the parse below throws, which returns false.
				 if(filename[index].compareTo("imsmanifest.xml")==0){
					 int cachepos=TextUtil.indexOfString(f.labels,ids[index]);
					 bytes=p.getBlob(cachepos);
					 // Decoded with the platform default charset.
					 manifest=new String(bytes);
					 p.removeBlob(cachepos,f);
					 break;
				 }
			 }
			 /**
			  * get from the resource nodes the "identifier,href" attributes, e.g.
			  * resource identifier="RES-1" href="multiplei/test1.xml" type="webcontent"
			  */
			 String[] idStrings=new String[0];
			 String[] hrefStrings=new String[0];

				int resourceStart,idStart,hrefStart,idEnd,hrefEnd;
				int resourceTagLength=STARTTAG_RESOURCE.length();
				int idTagLength=IDTAG_RESOURCE.length();
				int hrefTagLength=HREFTAG_RESOURCE.length();
				pos=manifest.indexOf(STARTTAG_RESOURCE);
				while(pos>=0) {
					resourceStart=pos;
					idStart=manifest.indexOf(IDTAG_RESOURCE,resourceStart);
					hrefStart=manifest.indexOf(HREFTAG_RESOURCE,resourceStart);
					if(idStart>0&&hrefStart>0) {
						idStart+=idTagLength;
						hrefStart+=hrefTagLength;
						idEnd=manifest.indexOf('"',idStart+1);
						hrefEnd=manifest.indexOf('"',hrefStart+1);
						String identifier=null;
						if(idEnd>idStart)identifier=manifest.substring(idStart, idEnd);
						String href=null;
						if(hrefEnd>hrefStart)href=manifest.substring(hrefStart, hrefEnd);
						if(identifier!=null&&href!=null) {
							// A leading slash is dropped so hrefs match the entry names.
							if(href.charAt(0)=='/')href=href.substring(1);
							idStrings=TextUtil.appendString(idStrings, identifier);
							hrefStrings=TextUtil.appendString(hrefStrings, href);
						}
					}
					pos=manifest.indexOf(STARTTAG_RESOURCE,resourceStart+resourceTagLength);
				}
				if(form!=null)
					form.increment(1);
				//refer the saved xmls to flow labels and indexes
				for(int index=0;index<idStrings.length;index++) {
					String node=null;
					for(int j=0;j<filename.length;j++) {
						if(filename[j].compareTo(hrefStrings[index])==0) {
							node=ids[j];
							break;
						}
					}
					if(node!=null) {
						// Looked up again for each resource, since removals below shift label
						// positions.
						int cachepos=TextUtil.indexOfString(f.labels, node);
						
						if(idStrings[index].indexOf("xml")==0) {
							int idx=-1;
							//number following "xml" in the identifier, -1 if there is none
							if(idStrings[index].length()>3) {
								String nr=idStrings[index].substring(3);
								// Example: "xml3" gives 3, "xmlA" gives -1.
								idx=TextUtil.parseIntOr(nr, -1);
							}
							// Without a store the bytes move into chunkData and the blob is
							// removed; with a store only the record id moves to the flow and the
							// label is dropped.
							if(p.store==null) {
							f.chunkData=TextUtil.appendByteArray(f.chunkData, p.getBlob(cachepos));
							p.removeBlob(cachepos,f);
							}else {
							f.chunkRecordIds=TextUtil.appendInt(f.chunkRecordIds, p.recordIds[cachepos]);
							p.recordIds=TextUtil.removeIntAt(p.recordIds,cachepos);
							f.labels=TextUtil.removeStringAt(f.labels,cachepos);
							}
							f.chunkNumbers=TextUtil.appendInt(f.chunkNumbers, idx);
						}else {
							//other resources are labelled with "l" and their identifier
							f.labels[cachepos]="l"+idStrings[index];
						}
						
					}
				}
			 
			return true;
			 } catch (Exception e) {
				 // Any failure is logged and the import reports false.
				 TextUtil.logError(e, "retrieveLernobjekt");
			}
			 return false;
	}
	
}
