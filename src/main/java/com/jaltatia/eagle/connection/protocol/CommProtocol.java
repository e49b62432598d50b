/*
 * Runs a character dialogue with a device over an input and output stream pair, wrapped in a
 * buffered reader and writer that use the platform's default charset. The streams must be set
 * through the two-argument constructor or setCommProtocolStream before any read or write. The
 * timed operations poll ready() until a deadline: waitFor looks for a prompt and an optional error
 * sign, readWord and readUntill collect text, and waitForRecord, getRecords and processRecord
 * consume whole lines. waitFor keeps the last 16 characters in a ring buffer. getLastBytes turns
 * that buffer into bytes, and the timeout message of remainingTimeout uses them. startTimeout and
 * remainingTimeout form a separate deadline that callers check themselves.
 */
package com.jaltatia.eagle.connection.protocol;

import com.jaltatia.eagle.EWatch.FIFO;
import com.jaltatia.eagle.EWatch.Sleep;
import com.jaltatia.si.aiw.infrastructure.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Vector;

public class CommProtocol
{
   private final static String OBJ_ID  = "CommProtocol";
   private final static boolean C_DEBUG  = false;
   private final static boolean E_DEBUG  = false;

   private static void   showln(String msg) { System.out.println(OBJ_ID+":"+msg); }
   private static void logDB(String msg) { Log.writeln( OBJ_ID+":"+msg ); }

   private FIFO  fifo;

   private InputStream		is;
   private OutputStream		os;
   private BufferedReader	bis;
   private BufferedWriter	bos;
   /**
    * The state value is only stored and returned here, and starts at 0.
    */
   private int 			mState;
   /**
    * Set by waitFor and used only in the timeout message of remainingTimeout.
    */
   private String 		waitForString;

   private static final int LAST_LEN = 16;
   /**
    * The ring buffer written by waitFor. lastIndex is the next slot to write and always stays
    * between 0 and 15.
    */
   private int[]  lastChars = new int [LAST_LEN];
   private byte[] lastBytes = new byte [LAST_LEN];
   private int    lastIndex = 0;


   /**
    * Set by startTimeout. stopTime is an absolute time in milliseconds, and deltaTime is kept only
    * so it can be shown in the timeout message.
    */
   private long   deltaTime;
   private long   stopTime;

   public FIFO getFIFO(){ return  fifo; }

   public InputStream	getInputStream()	{ return is; }
   public OutputStream	getOutputStream()	{ return os; }
   public BufferedReader	getBufferedReader()	{ return bis; }
   public BufferedWriter	getBufferedWriter()	{ return bos; }
   public int		getLastIndex()		{ return lastIndex; }

   public int          getMstate() 	{ return mState; }
   public void         setMstate(int m) { mState = m; }

    /**
     * Replaces both streams and builds new reader and writer wrappers over them.
     */
    public void setCommProtocolStream( InputStream is, OutputStream os ) {
       this.is = is;
       this.os = os;
       InputStreamReader isr = new InputStreamReader( is );
       OutputStreamWriter osw = new OutputStreamWriter( os );
       bis = new BufferedReader( isr );
       bos = new BufferedWriter( osw );
       
    }
  
       
       public CommProtocol() {
          this.mState       =0;
       }
   public CommProtocol(InputStream is, OutputStream os) {
       this.is = is;
       this.os = os;

       InputStreamReader isr = new InputStreamReader( is );
       OutputStreamWriter osw = new OutputStreamWriter( os );

       bis = new BufferedReader( isr );
       bos = new BufferedWriter( osw );
       this.mState       =0;
   }

   /**
    * For example, dt=5000 at time T sets the deadline to T+5000 ms.
    */
   public void startTimeout(long dt) {
       this.deltaTime = dt;
       this.stopTime   =System.currentTimeMillis() + deltaTime;
   }

   /**
    * Returns the milliseconds left, and 0 exactly at the deadline. Once past it, this throws an
    * IOException naming the awaited prompt and the last 16 characters received.
    */
   public long remainingTimeout() throws IOException {
       long dt = stopTime - System.currentTimeMillis();
       if (dt < 0) {
           String msg = "Operation timed out in " +
                        deltaTime + "msec waiting for '" +
                        waitForString + "'" +
                        ", while device is expecting '" +
                        new String(getLastBytes()) + "'";
           throw new IOException(msg);
       }
       return dt;
   }

   /**
    * The nested finally blocks still try to close the writer and then the reader even if flushing
    * throws. An exception from a later close replaces the earlier one.
    */
   public void close() throws IOException {
       try {
           bos.flush();
       } finally {
           try {
               bos.close();
           } finally {
               bis.close();
           }
       }
   }

   public void flush() throws IOException {
       bos.flush();
   }

   /**
    * Counts character codes 8 through 13 and the space (32) as whitespace; readWord uses it to
    * skip leading blanks.
    */
   public boolean isspace(int c) {
       if ((c >= 8 && c <= 13) || (c == 32)) {
           return true;
        } else {
           return false;
       }
   }

   /**
    * Blocks until a character arrives and returns -1 at the end of the stream.
    */
   public int read() throws IOException {     
       return bis.read();
   }

   public String readLine() throws IOException {     
       return bis.readLine();
   }

   public boolean ready() throws IOException {
       return bis.ready();
   }

   public void sendBreak() {
   }

   /**
    * This and the next two write methods flush right away, so each call reaches the device at
    * once.
    */
   public void write(int c) throws IOException  {
       bos.write(c);
       bos.flush();
   }

   public void write(char[] c) throws IOException {
       bos.write(c); 
       bos.flush();
   }

   public void write(String text) throws IOException  {
       bos.write(text, 0, text.length());
       bos.flush();
   }

   /**
    * Unlike the other write methods, this does not flush; the caller must call flush.
    */
   public void write(String text, int off, int len)  throws IOException {
       bos.write(text, off, len);
   }

   public void  dumpByteArray(byte[] x) {
      for (int i=0; i< x.length; i++) {
         showln("i="+i+" x="+x[i]);
      }
   }
   public void  dumpChars(char[] x) {
      for (int i=0; i< x.length; i++) {
         showln("i="+i+" x="+(int) x[i]);
      }
   }

   public void  dumpString(String text) {
     logDB("dumpString() - start");
        for (int i=0; i < text.length(); i++){
	             char c=text.charAt(i);
        }
	logDB("\n");
     logDB("dumpString() - end");
   }

   protected boolean xwaitFor( String prompt, long timeoutms) throws IOException {
       Sleep.milliSeconds(200L);
       return true;
   }

   /**
    * Takes the next FIFO entry as a String and reports whether it contains the prompt. The timeout
    * is not used, and an empty prompt returns true without touching the FIFO.
    */
   protected boolean ywaitFor( String prompt, long timeoutms) throws IOException {
        if (prompt.length() == 0)
		return true;

        String response = (String) getFIFO().remove();
	       int idx = response.indexOf(prompt);
	       if (idx == -1) return false;
	       else {
		  return true;
	       }
	
   }

   /**
    * After ch failed to extend a match of the first pos characters of sign, returns the length of
    * the longest tail of those characters and ch that starts sign, so a prompt that begins inside
    * a partial match is still found.
    */
   private static int rematch(String sign, int pos, char ch, boolean ignoreCase) {
       // Example: sign "aab", pos 2 and ch 'a' give seen "aaa". Dropping the first character
       // leaves "aa", which starts "aab", so the result is 2. The loop always ends, because the
       // empty string matches at length 0.
       String seen = sign.substring(0, pos) + ch;
       do seen = seen.substring(1); while (!sign.regionMatches(ignoreCase, 0, seen, 0, seen.length()));
       return seen.length();
   }

   /**
    * Returns true when the prompt arrives and false at the timeout. It throws
    * ErrorReceivedByScriptException when the error sign arrives, and EOFException at the end of
    * the stream. The prompt is matched case-sensitively and the error sign case-insensitively,
    * each with its own position. If both finish on the same character, the prompt wins because it
    * is checked first. An empty prompt returns true without reading anything.
    */
   public boolean waitFor( String prompt, long timeoutms, String sErrorSign, String sErrorToken) throws IOException {
        logDB("waitFor():  --> start"); 
	logDB("!!!!!!!!!!!!!!!!!!!!!!In WaitFor!!!!!!!!!!!!!!!!!!");
        if(sErrorSign == null)
           logDB("waitFor(): prompt=<"+prompt+ ">"+", time="+timeoutms);
        else
           logDB("waitFor(): prompt=<"+prompt+">, Error:<"+sErrorSign+ ">"+", time="+timeoutms);
        if(sErrorToken != null)
         logDB("waitFor(): sErrorToken=<"+sErrorToken);
        if (prompt.length() == 0)
		return true;

        int ch;
        waitForString = prompt;
	int matchpos=0;
	int matchErrPos=0;
        long stoptime = System.currentTimeMillis() + timeoutms;
	   while (System.currentTimeMillis() < stoptime) {
	       while ((System.currentTimeMillis() < stoptime) && (ready() == true)) {
		   ch = read();   // if -1 then mean End-Of-File (EOF).
		   // Bell characters (code 7) are not logged.
		   if (ch != 7)  logDB("waitFor(): READ= " + (char) ch+"  ch="+ch);

		   if( ch == -1) { 
                       logDB("waitFor(): READ= EOF...");
                       throw new EOFException(); // Broken pipe.
                    }
		   
                   // ring buffer of the last LAST_LEN characters read
                   lastChars[(lastIndex % LAST_LEN)] = ch;   
		   lastIndex = (lastIndex + 1) % (LAST_LEN);
		   
		   if ((prompt.length() > 0) ) {
		      if ((char) ch == prompt.charAt(matchpos)) {
			 matchpos++;
			 if (matchpos >= prompt.length()) {
			     return true;
			 }
		      } else matchpos = rematch(prompt, matchpos, (char) ch, false);   // not matched
		   }
		   if ( (sErrorSign != null)                       &&
                        (sErrorSign.length() > 0)  ) { 
		      // Both sides are lowercased, so "FAIL" matches "fail" or "Fail".
		      if (Character.toLowerCase((char)ch)==Character.toLowerCase(sErrorSign.charAt(matchErrPos))) {
			 matchErrPos++;
			 if (matchErrPos >= sErrorSign.length()) {
				String msg = "Error detected: " + sErrorSign+
                                                 ".  Please verify that your password is valid.";                                   

					
		        // The caller's error token goes with the exception so it can tell which error sign
		        // was seen.
		        throw new ErrorReceivedByScriptException(sErrorToken, msg);
		       
			 }
		      } else matchErrPos = rematch(sErrorSign, matchErrPos, (char) ch, true);   // not matched
		   }



	       }
	   }

	logDB("waitFor(): prompt=<"+prompt+"> TIMEOUT");
        return false;
    }

       // Returns the ring buffer contents, oldest character first.
       public byte[] getLastBytes() {
          int
                j;
          for ( int i=0;i<LAST_LEN; i++) {
             j = (lastIndex-(LAST_LEN-i));
             while ( j<0 ) j += LAST_LEN;
             j = j % LAST_LEN;
             lastBytes[i] = (byte) lastChars[j];
          }
          return lastBytes;
       }

       public void displayLastMessage( ) {
          // Slots never written still hold 0, so the text can contain NUL characters.
          String msg=new String(getLastBytes());
          showln("MSG:<"+msg+">");
       }

   /**
    * Reads and discards lines. It returns true on the nrec-th line when nrec is positive, or on a
    * line equal to termRec. For example, nrec=3 with lines "a" then termRec returns true on the
    * second line. The timed form sleeps 100 ms between polls and returns false when time runs out.
    * The untimed form returns false at the end of the stream.
    */
   public boolean waitForRecord( long timeoutms, long nrec, String termRec) throws IOException {
        long stoptime; 
        String msg;
        long rec = 0;

        if (timeoutms > 0) {
 	   stoptime = System.currentTimeMillis() + timeoutms;
	   while (System.currentTimeMillis() < stoptime) {
	       while (ready() == true) {
               msg = readLine();        
               if (nrec > 0) {
                  rec++;
                  if ( rec == nrec ) return true;
               }
               if ( msg.equals(termRec) )
                  return true; }
               Sleep.milliSeconds(100L);
            }
        } else { // No timeout: read until termRec or nrec records.
               do {
                  msg = readLine();        
                  if (msg == null) return false;   // end of stream
                  if (nrec > 0) {
                     rec++;
                     if ( rec == nrec ) return true;
                  }
               }  while ( msg.equals(termRec) == false );
               return true;
        }

        return false;
   }

   /**
    * Every line is added before the stop checks, so the result includes the termRec line. On
    * timeout or at the end of the stream it holds whatever arrived.
    */
   public Vector getRecords( long timeoutms, long nrec, String termRec) throws IOException {
        Vector records = new Vector();
        long stoptime; 
        String msg;
        long rec = 0;

        if (timeoutms > 0) {
 	   stoptime = System.currentTimeMillis() + timeoutms;
	   while (System.currentTimeMillis() < stoptime) {
	       while (ready() == true) {
               msg = readLine();        
               // The line is stored before the count and termRec checks, so the line that stops
               // the read is included.
               records.add(msg);
               if (nrec > 0) {
                  rec++;
                  if ( rec == nrec ) return records;
               }
               if ( msg.equals(termRec) )
                  return records; }
               Sleep.milliSeconds(100L);
            }
        } else { // No timeout: read until termRec or nrec records.
               do {
                  msg = readLine();        
                  if (msg == null) return records;   // end of stream
                  records.add(msg);
                  if (nrec > 0) {
                     rec++;
                     if ( rec == nrec ) return records;
                  }
               }  while ( msg.equals(termRec) == false );
               return records;
        }

        return records;
   }

   /** This method is used to process data records received from a
    *  Measurement Device. It reads records from the input stream till either
    *  the terminate record is found, the number of records is reached, or the
    *  operation timeouted. Each record read is passed to "dataif", if non-null.
    *  @param timeoutms the number of miliseconds the operation is allowed to run;
    *         if not positive, reading continues without a timeout.
    *  @param nrec the maximum number of records to be read, if positive.
    *  @param termRec a string to be treated as the last record in the data set.
    *  @param dataif the receiver of the records, may be null.
    *  @return The return value is true if the data was received as defined by the
    *           given parameters, false otherwise.
    *  @exception IOException if an I/O error occurs.
    */
          public boolean processRecord( long timeoutms, long nrec, String termRec,  DataRecordInterface dataif) throws IOException {
        long stoptime; 
        String msg;
        long crec = 0;

        if (timeoutms > 0) {
 	   stoptime = System.currentTimeMillis() + timeoutms;
	   while (System.currentTimeMillis() < stoptime) {
	       while (ready() == true) {
               msg = readLine();      
               
               // The count passed in is the number already handled, so the first record is passed
               // with crec=0 and the third with crec=2.
               if(dataif != null) dataif.process( msg, termRec, nrec, crec);
               
               if (nrec > 0) {
                  crec++;
                  if ( crec == nrec ) return true;
               }
               // The count is checked before termRec, so with nrec=2 the second line ends the read
               // even if it is not termRec.
               if ( msg.equals(termRec) )
                  return true; }
               Sleep.milliSeconds(100L);
            }
        } else { // No timeout: read until termRec or nrec records.
               do {
                  msg = readLine();      
                  if (msg == null) return false;   // end of stream
                  if(dataif != null) dataif.process( msg, termRec, nrec, crec);
                  if (nrec > 0) {
                     crec++;
                     if ( crec == nrec ) return true;
                  }
               }  while ( msg.equals(termRec) == false );
               return true;
        }

        return false;
   }

       // Returns null on timeout.
       public String readWord(long timeoutms) throws IOException {

	   StringBuffer sbuf = new StringBuffer();
           int  state=0;
           int  ch;

        logDB("readWord(): ");

        long stoptime = System.currentTimeMillis() + timeoutms;
	   while (System.currentTimeMillis() < stoptime) {
	       while (ready() == true) {
            
		   ch = read();   // if -1 then mean End-Of-File (EOF).
		   if( ch == -1)  throw new EOFException(); // Broken pipe.
                   logDB("readWord(): ch=" + (char) ch );

                   if ( state == 0) {
                       if (!isspace(ch) ) {
                           state = 1;
                           sbuf.append((char) ch);  
                       }
                   } else {
                       if ( ((char)ch =='\n') ||
                            ((char)ch =='\r') ||
                            ((char)ch ==' ') ) return(new String(sbuf));
                       else  sbuf.append((char) ch);  

                   }
            }
              // Sleeps 100 ms between polls, so a reply is noticed up to that much late.
              Sleep.milliSeconds(100L);
	}

	logDB("readWord(): TIMEOUT");
        return null;
    }

   /**
    * Returns the text read before the first occurrence of the delimiter, or null at the timeout.
    * Throws EOFException at the end of the stream. An empty delimiter matches after the first
    * character, which is then returned.
    */
   public String readUntill(long timeoutms, String sDelimiter) throws IOException
   {
       StringBuffer sbuf = new StringBuffer();
       int  nRead      = 0;
       int  nMatchLength = sDelimiter.length();
       int  ch;

       logDB("readUntill((: sDelimiter=<"+sDelimiter+">");

       long stoptime = System.currentTimeMillis() + timeoutms;
       while (System.currentTimeMillis() < stoptime) {

           while (ready() == true) {
               ch = read();   // if -1 then mean End-Of-File (EOF).
               if( ch == -1)  throw new EOFException(); // Broken pipe.
               logDB("readUntill(): ch=" + (char) ch );

               sbuf.append((char) ch);  
               nRead++;
               // Compares only the buffer's tail, from the last character backward. For example,
               // with delimiter "OK" and input "xxOK", the check at nRead=4 finds 'K' and then
               // 'O', and the length is cut to 2, giving "xx".
               if( nRead >= nMatchLength ) {
                   boolean bFound = true;

                   // search for a match
                   int nBufShift = nRead - 1;
                   int kLast = nMatchLength - 1;
                   while( kLast >= 0 ) {
                       if( sbuf.charAt(nBufShift) != sDelimiter.charAt(kLast) ) {
                           bFound = false;
                           break;
                       } else {
                           kLast--;
                           nBufShift--;
                       }
                   }
                       
                   if( bFound ) {
                       sbuf.setLength(nRead - nMatchLength);
                       logDB("readUntill(): match found after reading " +  Integer.toString(nRead) + " characters" );
                       return new String(sbuf);
                   } else {
                       // stay in loop and return to reading characters
                   }
               }
               
           }
           Sleep.milliSeconds(100L);
       }

       logDB("readUntill(): TIMEOUT");
       return null;
   }
}
