import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Serves words from a resource in chunks of CSIZE (800) words. A background findChunks() records
 * each chunk's byte offset in id2pos, and at most MAXCHUNKS parsed chunks stay cached, most recent
 * first.
 */
final class ResourceWordStream implements WordStream {
	
	private String title;
	private String resourceID;
		
	/**
	 * 256-char table: byte value v (0..255) maps to Utf8Encoding.charAt(v); stays null if the
	 * table can't be opened.
	 */
	String Utf8Encoding=null; //String representation of the Utf-8 Characters
	
	//hold this lock when functions independently change these members
	//FIXME: All members should have this lock exclusively
	private SpinLock wordStreamLock=new SpinLock();
	
	//guards the watcher; kept separate from wordStreamLock so that
	//streamChange() can be called without holding wordStreamLock
	private SpinLock wordStreamWatcherLock=new SpinLock(); 
	
	SpinLock preFetchLock=new SpinLock(); //hold this lock when functions preFetch() on another thread
	private SpinLock findChunksLock=new SpinLock(); //taken by setStream() for the findChunks() it starts
	private volatile boolean haltFindChunks=false; //findChunks() needs to halt
	private SpinLock loadChunkLock=new SpinLock(); //held by first loadChunk()
	private SpinLock chunkCacheLock=new SpinLock();//ChunkCache should be exclusive
	
	
	int numWords;
		
	
	/*Books are represented in chunks
	  of CSIZE words each
	 */
	
	
	
	int numChunks;
	int resourceSize; //protected by wordStreamLock
	WordStreamWatcher watcher; //protected by wordStreamWatcherLock
	
	
	
	
	int preFetchId=-1;
	private int[] id2pos; //protected by wordStreamLock
	
	
	
	//read buffer used by getChar()
	private final int CBUFSIZE=64;
	private char[] cbuf=new char[CBUFSIZE];
	private byte[] bbuf=new byte[CBUFSIZE];
	private int cbufStart;
	private int cbufEnd;
	private DataInputStream isr; 
	private int isrNextCharIndex;
	

	private final int CSIZE=800;  
	private final int PFIDX=50;//prefetch trigger when word ofs is greater than CSIZE-PFIDX
	private final int MAXCHUNKS=5;
	private Chunk[] chunkCache;
	
	
	public ResourceWordStream(String title,String resourceID){
		// Must run before setStream(), because the findChunks thread started there maps every byte
		// through Utf8Encoding.
		loadUtf8Encoding(); //should always be first
		setStream(title,resourceID);
	}
	
	
	
	
	public void setStream(String title,String resourceID){
		//notify findChunks to halt
		haltFindChunks=true;
		// With the flag set, a running findChunks() returns at its next byte and releases this
		// lock, so taking it here waits for that scan to stop. It is taken before wordStreamLock,
		// which the scan's watcher needs, and kept for the findChunks() started below.
		findChunksLock.lock(); //effectively waits for findChunks to halt
		haltFindChunks=false; //reset halt
		wordStreamLock.lock();
		preFetchLock.lock();
		
		this.title=title;
		this.resourceID=resourceID;
		numWords=0;
		resourceSize=0;
		numChunks=0;
		
		chunkCache=new Chunk[MAXCHUNKS];
		id2pos=new int[0];
		cbufStart=-1;
		cbufEnd=-1;
		//also clear file handle here, so the next loadBuffer() opens the new resource
		if(isr!=null){
			try
			{ isr.close(); }
			catch (IOException ioe){ }
			isr=null;
		}
		System.gc();
		//bootstrap findChunks
		(new ResourceWordStream$1(this)).start();
		preFetchLock.unlock();
		wordStreamLock.unlock();
		
		// The watcher is notified only after wordStreamLock is released, since
		// SpeedWidget.streamChange() calls getWordStreamSize(), which takes that lock. SpinLock is
		// not reentrant, so holding it here would hang.
		wordStreamWatcherLock.lock();
		if(watcher!=null)
			watcher.streamChange(true);
		wordStreamWatcherLock.unlock();
	}
	
	//precondition resource exists
	//sets Utf8Encoding to null if the encoding table can't be opened
	public void loadUtf8Encoding(){
		InputStreamReader isr=null;
		int returnStatus=0;
		
		try{
			isr=new InputStreamReader(this.getClass().getResourceAsStream("/utf8.abc"),"UTF-8");
		}
		catch (IOException e)
		{ returnStatus=-1; }

		if(returnStatus<0){
			Utf8Encoding=null;
			return;
		}
		
		char[] strBuf=new char[256];
		
		try{
			// Reads one table entry per possible byte value.
			for(int n=0,r;n<256&&(r=isr.read(strBuf,n,256-n))>0;n+=r);
		}
		catch (IOException e)
		{ returnStatus=-1; }
		
		try{
			isr.close();
		}
		catch (IOException e)
		{ returnStatus=-1; }
		
		Utf8Encoding=new String(strBuf);
	}
	
	
	
	public void setWatcher(WordStreamWatcher Watcher){
		wordStreamWatcherLock.lock();
		this.watcher=Watcher;
		wordStreamWatcherLock.unlock();
	}
	
	public String getWordStreamTitle(){
		wordStreamLock.lock();
		String t=this.title;
		wordStreamLock.unlock();
		return t;
	}

	
	public int getWordStreamSize(){
		wordStreamLock.lock();
		int ws=this.numWords;
		wordStreamLock.unlock();
		return ws;
	}
	
	public String getWordStreamWord(int index){
		wordStreamLock.lock();
		if(index<0||index>=numWords){
			wordStreamLock.unlock();
			return null;
		}
		//determine Chunk
		int id=index/CSIZE;
		index-=(id*CSIZE);
		
		String currentWord=getChunk(id).warray[index];
		
		
		//If we go past prefetch point then it's time to prefetch
		if(index>=CSIZE-PFIDX){ //Prefetch is near, spawn a thread
			// preFetchId keeps each following chunk from spawning more than one prefetch thread.
			if((id+1<numChunks) && (id+1!=preFetchId) ){ //check if it's within range and not requested already
				preFetchId=id+1; //indicate next _prefetch_id
				
				//spawn a thread to prefetch the next chunk
				(new ResourceWordStream$2(this)).start();
			}
		}
		
		wordStreamLock.unlock();
		return currentWord;
	}
	

	
	
/*Synchronization between wordStream object and actual data
  is a critical issue here
  The first problem is that whenever we scan a new wordStream we reallocate id2pos and other data
  if we don't make sure this data is complete we're asking for trouble. So we get the prefetchlock
  and if we interrupt an existing findChunks thread we must keep with lock until the updated data is copied to id2pos
  , otherwise we get null pointer exception
  
  Our model allows one loadChunk and one findChunks spawn thread. Why did we raise a flag for WordStream findChunks
  but not for WordChunk one? WordChunk function terminates in a finite time while the findChunks function doesn't.
   
  Since we load the entire chunk at one wordStreamAction, we can keep the lock for the entire time. However findChunks
  reads character by character, so if we're interrupted halfway during an assigment of our reference to id2pos data will be be corrupted,
  resulting in null pointer exception at out of bounds access to id2pos.
  DO NOT correct the id2pos directly stand pat with this scheme unless if you have a better idea
 
 */
/* technical danger: this is dangerous because since isr is protected by cbufStart
 * my access with cbuf after cbufStart therefore is not thread-safe
 * but since resource files are basically readonly, if we ensure that at a single h/w thread this function is
 * restarted only after the first finishes, then we don't really need to worry.
 */
	final void findChunks(){
		//setStream() took the halt lock for this scan, which holds it till findChunks return or halted
		
		int charAt;
		char c=0;		//holds the current processed char
		boolean inword=false;
		boolean newWord=false;
		int offset=0;		//current pos in resource file
		int wordCount=0;	//word scan
		int newWordStart=0; //temp storage
		int newlines=0;		//holds number of consecutive newlines, two of them make an empty word
		
		
		//initConditions
		int chunkCount=1; //detection begins with first chunk
		id2pos=new int[chunkCount];
		// Chunk 0 starts after the 4-byte header that is skipped below.
		id2pos[0]=4; //accounts for initial dwords
		
        DataInputStream ins=new DataInputStream(this.getClass().getResourceAsStream(resourceID) );
        
        //must skip first 4 bytes (dwords) of resource file
        try{
        	ins.skip(4);
        	//advance offset too
        	offset+=4;
        }
        catch (IOException e)
        { }
        
        //main scan
        while(true){
        	try{
        		byte b=ins.readByte();
        		// Java bytes are signed, so a negative b maps to 128..255: -1 gives index 255.
        		if(b>=0) 
        			charAt=Utf8Encoding.charAt(b);
        		else
        			charAt=Utf8Encoding.charAt(256+b);
        		//advance offset too
        		offset++;        		
        	}
        	catch (IOException e)
        	{ charAt=-1; }
        	
        	// readByte() throws EOFException at the end of the stream, which lands here as -1.
        	if(charAt==-1){ //stream is over
        		break; //stream is over
        	}
        	
        	if(haltFindChunks){
        		try{ ins.close(); }
        		catch(IOException e)
        		{ }
        		findChunksLock.unlock();
        		return;
        	}
        	c=(char)charAt;
        	if(inword){ //were in a word
        		// Inside a word, only whitespace or ']' ends it; digits and all other chars stay part
        		// of the word, as in loadChunk().
        		switch(c){
        			case ' ':
        			case ']':
        			case '\t':
        			case '\n':
        			case '\r':
        				if(c=='\n')
        					newlines=1;
        				else
        					newlines=0; //count newlines but don't assume that
        					            //every four spaces can be taken as a newline 
        				newWordStart=offset-1;
        				inword=false;
        				break;
        		}
        	}
        	else{ //were in a whitespace
        		/*
        		 * 0-9 => nop
        		 * anything else => new word
        		 */
        		switch(c){
        			// A second newline with only spaces or digits between the two counts as an
        			// empty word. loadChunk() emits emptyStr at the same spot, so both scans count
        			// the same words.
        			case '\n':
						newlines++;
						if(newlines==2) //two newlines count as an empty word
							newWord=true;
						break;
        			// Digits and brackets outside a word are skipped and never start a word;
        			// loadChunk() does the same.
        			case '9':
        			case '8':
        			case '7':
        			case '6':
        			case '5':
        			case '4':
        			case '3':
        			case '2':
        			case '1':
        			case '0':
        			case '[':
        			case ']':
        			case ' ':
        			case '\r':
        			case '\t':
        				break;
        			default:
        				newlines=0;
        				newWordStart=offset-1;
        				newWord=true;
        				inword=true;
        				break;
        		}
        	}
        	//if a new word is detected and if it is (chnkword%CSIZE)==1 chnkword=1 then increment chunkcount
        	//and add the information to id2pos;
        	if(newWord){
        		wordCount++; //since we found it
        		// Words 801, 1601 and so on open a new chunk, and each one's start offset becomes
        		// the chunk's id2pos entry.
        		if( (wordCount>1) && ( 1==(wordCount%CSIZE)) ){ //only after discovery of the CSIZE+1. word, flush the wordChunk
        			chunkCount++;
        			
        			//resize id2pos
        			int[] id2posTmp=new int[chunkCount];
        			
        			for(int i=chunkCount-2;i>=0;i--)
        				id2posTmp[i]=id2pos[i];
        			
        			id2posTmp[chunkCount-1]=newWordStart;
        			id2pos=id2posTmp;
					
					//update the stream information so the views can follow the growing stream
					//computing the wordStream size
					resourceSize=newWordStart;
					numChunks=chunkCount-1;
					numWords=numChunks*CSIZE;
					
					wordStreamWatcherLock.lock();
					if(watcher!=null)
						watcher.streamChange(false); 
					wordStreamWatcherLock.unlock();
        		}
        		newWord=false;
        	}
        	//keep yielding only up to each 10 words to avoid obtruta cpu usage
        	if( (wordCount%10)==9){
        		Thread.yield();
        	}
        }
        
        //post-scan, close the stream and publish the final sizes
        try{ ins.close(); }
        catch(IOException e)
        { }
        
        ins=null;
        
        
        //computing the wordStream size
        resourceSize=offset;
        
        numChunks=chunkCount;
        numWords=wordCount;
        
        
        wordStreamWatcherLock.lock();
        if(watcher!=null)
        	watcher.streamChange(false); 
        wordStreamWatcherLock.unlock();
        
        
        findChunksLock.unlock();
	}
	

	
	//return a character at desired position, it refils the buffer if necessary
	private char getChar(int cidx){
		
		//check if cidx is inside buffer, if not reload the buffer
		if((cidx<cbufStart) || (cidx>cbufEnd) ){
			loadBuffer(cidx); //load the buffer
		}
		
		return cbuf[cidx-cbufStart];
	}


	//reload the buffer given a character index, and since DataInputStream can't seek to the previous
	//position yet, we have to reload the buffer even when we're looking back
	private void loadBuffer(int cidx){
		// With cidx 130 the buffer covers 128..191, clamped to resourceSize-1.
		cbufStart=(cidx/CBUFSIZE)*CBUFSIZE;
		
		//compute end
		cbufEnd=cbufStart+CBUFSIZE-1;
		if(cbufEnd>=resourceSize)
			cbufEnd=resourceSize-1; //indexing from zero
		
		
		// DataInputStream can't seek backwards, so an earlier position reopens the resource from
		// byte 0.
		if( (isr==null) || (cbufStart<isrNextCharIndex) ){
			if(isr!=null){ //destroy the buffer, since we're looking back
				try
				{ isr.close(); }
				catch (IOException ioe){ }
			
				isr=null;
			}
			isr=new DataInputStream(this.getClass().getResourceAsStream(resourceID));
			// (re)initialize the read pointer
			isrNextCharIndex=0;
		}
		
		try{
        	for(long n=cbufStart-isrNextCharIndex,k;n>0&&(k=isr.skip(n))>0;n-=k);
        	isr.readFully(bbuf,0,cbufEnd-cbufStart+1);
        	//after loading buffer, resolve all the bytes in set to encoding
        	for(int i=0;i<cbufEnd-cbufStart+1;i++){
        		if(bbuf[i]>=0)
        			cbuf[i]=Utf8Encoding.charAt(bbuf[i]);
        		else
        			cbuf[i]=Utf8Encoding.charAt(256+bbuf[i]);
        	}
        	isrNextCharIndex=cbufEnd+1; //next unread position in the stream
        }
        catch (IOException e)
        { }
        
	}
	
	//fast scan mode, checks if Chunk is in the cache
	
	final Chunk getChunk(int id){
		Chunk lookup=null;
		lookup=chunkScan(id);
		if(lookup!=null){
			return lookup;
		}
		return loadChunk(id);
	}
	
	//scan the cache for the chunk with desired ID and return the reference to it
	private Chunk chunkScan(int id){
		chunkCacheLock.lock(); //acquire lock since ChunkCache update and be modified from another thread
		
		int foundIdx=-1;
		Chunk lookup=null;
		// look up the references of chunk in cache
		for(int i=0;i<MAXCHUNKS;i++){
			lookup=chunkCache[i];
			if((lookup!=null)&&(lookup.id==id)){
					foundIdx=i;
					break; // found
			}
		}
		//shift up the chunk to make it Most-Recent-First
		if(foundIdx==-1) //not found
			lookup=null;
		else if(foundIdx>0){
			// Moves the hit to slot 0 and shifts the entries before it down one.
			for(;foundIdx>0;foundIdx--){
				chunkCache[foundIdx]=chunkCache[foundIdx-1];
			}
			//found chunk goes to the front
			chunkCache[0]=lookup;
		}
		chunkCacheLock.unlock();
		return lookup;
	}
	
	private void insertChunk(Chunk newChunk){
		chunkCacheLock.lock(); //acquire lock since ChunkCache update and be modified from another thread
		// Shifting drops the entry in the last slot, the least recently used one.
		for(int i=MAXCHUNKS-1;i>0;i--){
			chunkCache[i]=chunkCache[i-1];
		}
		chunkCache[0]=newChunk;
		chunkCacheLock.unlock();
	}
	
	private Chunk loadChunk(int id) {
		
		//first, check to avoid double loading while looking if we want to load another chunk
		loadChunkLock.lock(); //prevent concurrent load
		Chunk lookup=null;
		
		//another thread may have loaded it while we waited for the lock
		if((lookup=chunkScan(id))!=null){
			loadChunkLock.unlock();
			return lookup;
		}
            
            
        //initializing word pos
    	int wordPos=0; //scan position
		boolean inword=false;
    
		//word array holds the lastest working elements
		String[] wordArray=new String[CSIZE];
    
		int newlines=0;
		StringBuffer sb=null;
    
		//chunk pos and chunk end pos
		int startPos=id2pos[id];
		// A chunk ends where the next chunk starts, and the last chunk ends at resourceSize.
		int endPos=(id+1<numChunks)?id2pos[id+1]:resourceSize;
		
		while(startPos<endPos && (wordPos<CSIZE)){
			char c=getChar(startPos);
			startPos++;
			if(inword){
				switch(c){
					//!= '[' => corrupt structure => it will not happen => nop
					case ' ':
					// ']' also ends a word, and brackets between words are skipped.
					case ']':
					case '\t':
					case '\n':
					case '\r':
						//head terminated by space at end
						if(c=='\n')
							newlines=1;
						else
							newlines=0;
						wordArray[wordPos]=sb.toString();
						wordPos++;
						sb=null;
						inword=false; //word ends
						break;
					default:
						sb.append(c);//collect word
						break;
				}
				//switch
			}
			else{
				switch(c){
					case '9':
					case '8':
					case '7':
					case '6':
					case '5':
					case '4':
					case '3':
					case '2':
					case '1':
					case '0':
					case '[':
					case ']':
					case ' ':
					case '\r':
					case '\t':
						break;
					case '\n':
						newlines++;
						if(newlines==2){
							wordArray[wordPos]=emptyStr;
							wordPos++;
						}
						break;
					default:
						sb=new StringBuffer(); //collect the word
						sb.append(c);
						inword=true;  //inword
						break;
				}
			}

			//keep yielding only up to each 10 words to avoid obtruta cpu usage
			if( (wordPos%10)==9){
				Thread.yield();
			}

		}
		
		//flush the correct content if it is part of the word
		if(sb!=null){
			wordArray[wordPos]=sb.toString();
			wordPos++;
		}
        
		//we're done
		Chunk temp=new Chunk();
		temp.id=id;
		temp.warray=wordArray;
		insertChunk(temp);
		loadChunkLock.unlock();
		
		return temp;
	}

	/**
	 * Words of one chunk; warray has CSIZE slots, and unfilled ones stay null.
	 */
	class Chunk{
		public int id;
		public String[] warray;
	}
	
	private static final String emptyStr="";
	
}
