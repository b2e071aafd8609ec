package com.zalvodor.m.archive;

import com.zalvodor.m.layout.Flow;
import com.zalvodor.app.ui.MenuCanvas2;
import com.zalvodor.core.tags.Page;
import com.zalvodor.media.util.ImageLoader;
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
		
		int[] testint=new int[] {data[0],data[1],data[2],data[3]};
		
		for(int i=0;i<signature.length;i++) {
			if(testint[i]!=signature[i])
				return false;
		}
		
		return true;
	}
	
	/**
	 * import the ZIP into a local page and register the contained resources in a flow.
	 * Resources whose identifier starts with "xml" are added as items of the flow, all others get the label "l" + identifier.
	 * 
	 * @param p the page to import the entries into
	 * @param form the ProgressForm to show the import progress, if null we don't show any progress
	 * @param f the flow to register the xmls to
	 * @param inputstream the stream of the zip archive
	 * @param useStreamDirectly - true if the stream should be read from directly
	 * 
	 * @return true if ok
	 */
	public static boolean importContentPackage(Page p, MenuCanvas2 form, Flow f,StreamHolder inputstream,boolean useStreamDirectly) {
		 try{

			 if(inputstream==null)
				 return false;

			 if(form!=null) {
				 form.setTotal(1);
				 form.setIndeterminate(true);
				 form.requestRepaint();
			 }

			 ArchiveReader reader=inputstream.data!=null?new ArchiveReader(new ByteArrayInputStream(inputstream.data)):new ArchiveReader(inputstream.stream,useStreamDirectly);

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
			 	String id="0id"+System.currentTimeMillis();
			 	id+="_"+ids.length; // entries read within one clock tick stay distinct
			 	p.appendBlob(bao.toByteArray(),id,f);
		
				if(form!=null)
						form.increment(1);
					
					ids=TextUtil.appendString(ids, id);
					
					bao=null;
					id=null;
				 ImageLoader.release();
			 }
			 
			 if(inputstream.open)
				 inputstream.close(false);
			 
			 ImageLoader.release();
			 
			 byte[] bytes=null;
			 String s=null;
			 int pos;
			 //find the manifest.xml
			 for(int index=0;index<filename.length;index++) {
				 if(filename[index].compareTo("imsmanifest.xml")==0){
					 int cachepos=TextUtil.indexOfString(f.labels,ids[index]);
					 bytes=p.getBlob(cachepos);
					 s=new String(bytes);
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

				int p1,p2,p3,p4,p5;
				int p1s=STARTTAG_RESOURCE.length();
				int p2s=IDTAG_RESOURCE.length();
				int p3s=HREFTAG_RESOURCE.length();
				pos=s.indexOf(STARTTAG_RESOURCE);
				while(pos>=0) {
					p1=pos;
					p2=s.indexOf(IDTAG_RESOURCE,p1);
					p3=s.indexOf(HREFTAG_RESOURCE,p1);
					if(p2>0&&p3>0) {
						p2+=p2s;
						p3+=p3s;
						p4=s.indexOf('"',p2+1);
						p5=s.indexOf('"',p3+1);
						String data=null;
						if(p4>p2)data=s.substring(p2, p4);
						String data2=null;
						if(p5>p3)data2=s.substring(p3, p5);
						if(data!=null&&data2!=null) {
							if(data2.charAt(0)=='/')data2=data2.substring(1);
							idStrings=TextUtil.appendString(idStrings, data);
							hrefStrings=TextUtil.appendString(hrefStrings, data2);
						}
					}
					pos=s.indexOf(STARTTAG_RESOURCE,p1+p1s);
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
						int cachepos=TextUtil.indexOfString(f.labels, node);
						
						if(idStrings[index].indexOf("xml")==0) {
							int idx=-1;
							//number following "xml" in the identifier, -1 if there is none
							if(idStrings[index].length()>3) {
								String nr=idStrings[index].substring(3);
								idx=TextUtil.parseIntOr(nr, -1);
							}
							if(p.store==null) {
							f.chunkData=TextUtil.appendBytes(f.chunkData, p.getBlob(cachepos));
							p.removeBlob(cachepos,f);
							}else {
							f.chunkRecordIds=TextUtil.appendInt(f.chunkRecordIds, p.recordIds[cachepos]);
							p.recordIds=TextUtil.removeIntAt(p.recordIds,cachepos);
							f.labels=TextUtil.removeString(f.labels,cachepos);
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
				 TextUtil.logError(e, "retrieveLernobjekt");
			}
			 return false;
	}
	
}
