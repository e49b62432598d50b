/*
 * Runs chat-style scripts over a stream pair, sending text and waiting for replies through the
 * inherited TelnetProtocol methods. sendAndExpect splits a script on '|' into alternating send and
 * expect fields, and splits an expect field on '-' into expect and send steps. It calls
 * startTimeout once, and every later step is bounded by remainingTimeout. processSend and
 * processExpect first run EscapeSequence.translate, then act on their own backslash commands and
 * on %name% (send) or %%name% (expect) tags. LookupParameters is the shared store: sends read
 * values from it, while captures, \G and \C write into it.
 */
package com.jaltatia.eagle.connection.protocol;

import com.jaltatia.eagle.EWatch.Sleep;
import com.jaltatia.eagle.connection.asg.ASGInvalidChallengeException;
import com.jaltatia.eagle.connection.asg.ASGInvalidEncryptedKeyException;
import com.jaltatia.eagle.connection.asg.ASGInvalidSecretKeyException;
import com.jaltatia.eagle.connection.asg.ASGapi;
import com.jaltatia.eagle.connection.parameter.LookupParameters;
import com.jaltatia.si.aiw.infrastructure.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.StringTokenizer;

public class ScriptProtocol extends TelnetProtocol
{
	private static final String OBJ_ID = "ScriptProtocol";
	
	private static final boolean C_DEBUG = false;
	private static final boolean D_DEBUG = false;

	private static void showln (String msg)
	{ System.out.println(OBJ_ID + ":" + msg); }
	private static void logDB(String Msg)
	{
		Log.writeln(OBJ_ID + ":" + Msg);
	}

   private boolean isManual = false;
   private String manualResponse = "";
   
   private LookupParameters lookupParam;
   
   static final int C_ESCAPE  = 0x1b;
   static final int C_PERCENT = 0x25;
   static final int C_BSLASH  = 0x5c; 
   
   /**
    * Holds the last tag that processSend tried to expand, whether or not a value was found.
    * sendAndExpect clears it for each script and passes it to processExpect, which hands it to
    * waitFor as the error token.
    */
   private String LastSentParameter = null;

   public void setLookupParameters (LookupParameters params)
   {
       lookupParam = params;
   }

   public LookupParameters getLookupParameters ()
   {
       return lookupParam;
   }
   
   /**
    * Uses the same "response" key that calculateAsgResponse fills and that a bare \G fetches.
    */
   public void setManualResponse ( String response )
   {
	   lookupParam.putValue("response", response);
   }
   
   public ScriptProtocol(InputStream inputStream, OutputStream outputStream,
		   LookupParameters lookupParam)
   {
	   super(inputStream, outputStream);
	   
	   this.lookupParam = lookupParam;
   }
   
   /**
    * Runs on \C. It does nothing unless lookupParam holds both "asgKey" and "challenge". Otherwise
    * it stores the reply to the challenge as "response", so a later %response% can send it.
    */
   public void calculateAsgResponse () throws IOException
   {
		if (lookupParam == null)
		{
			return;
		}
		try
		{
			String key= lookupParam.getValue("asgKey");
			String challenge= lookupParam.getValue("challenge");
			if ((key == null) || (challenge == null))
			{
				return;
			}
			
			// getBytes uses the platform charset, and decoding as ISO-8859-1 then gives one char
			// per byte, with values 0 to 255.
			ASGapi asgapi = new ASGapi ( new String ( key.getBytes() , "ISO-8859-1"));

			String response = asgapi.asgGetResponse(challenge);
			lookupParam.putValue("response", response);
		}
		catch (ASGInvalidChallengeException e)
		{
			throw new IOException("ASGInvalidChallengeException: " + e.getMessage());
		}
		catch (ASGInvalidEncryptedKeyException e)
		{
			throw new IOException("ASGInvalidEncryptedKeyException: " + e.getMessage());
   	}
   	catch (ASGInvalidSecretKeyException e)
   	{
   		throw new IOException("ASGInvalidSecretKeyException: " + e.getMessage());
   	}
   	catch (Exception e)
   	{
   		// Also wraps UnsupportedEncodingException and runtime exceptions, so callers see only
   		// IOException. The specific catches must stay above this one, because Java rejects a
   		// subclass catch placed after its superclass.
   		throw new IOException("Exception: " + e.getMessage());
   	}
	}
   
   /**
    * Sends each line with a "\n" appended. Lines pass only through EscapeSequence, so \p, \S or %
    * tags in the file go out as plain text. An empty name sends nothing, and a missing file is
    * rethrown as IOException.
    */
   protected int sendFromFile ( String name, long timeOut )
	   	throws IOException
	{
   	if (name.length() == 0)
           return (0);

   	BufferedReader rdr = null;

      try
      {
         rdr = new BufferedReader(new FileReader(name));
         // Reading stops once ready() returns false. The finally block closes the reader even if
         // write throws.
         while (rdr.ready())
         {
             String line = rdr.readLine();
             String cmd = EscapeSequence.translate(line);
             write(cmd + "\n");
         }
      }
      catch (FileNotFoundException e)
      {
         throw new IOException(e.getMessage());
      }
      finally
      {
         if (rdr != null) rdr.close ();
      }

   	return ( 0 );
	}
   
   /**
    * Returns 1 when \S stops the field, and 0 otherwise. \p pauses 400 ms, \W pauses 3 s, \B sends
    * a break and \C computes the ASG response. Any other escaped character is written without its
    * backslash.
    */
   public int processSend (String script, long timeOut)
      throws IOException
   {
      int sflag = 0;
      
      String cmd = EscapeSequence.translate(script);
      char[] chars = cmd.toCharArray();
      
      System.out.println("in processSend ....");
      System.out.println("bs = " + new String(chars));
      
      for (int i = 0; i < chars.length; i++)
      {
         if (chars[i] == C_BSLASH && i < (chars.length - 1))
         {
            if (chars[i+1] == 'p')
            {
               i++;
               Sleep.milliSeconds(400);
            }
            else if ( chars[i+1] == 'B' )
            {
            	i++;
            	sendBreak();
            }
            else if ( chars[i+1] == 'C' )
            {
            	i++;
            	logDB("-----processSend(): calling calculateAsgResponse------ ");
            	calculateAsgResponse ();
            }
            else if (chars[i+1] == 'G')
            {
            	// Get a value from a process send.
        	StringBuffer sNamebuf = new StringBuffer();
            // For example, in "\G'key'x", i jumps to the 'k' and stops on the closing quote, and
            // the for loop's i++ resumes at 'x'. Without a closing quote the name runs to the end
            // of the field.
            String sWhat = null;
            	
            	// \G'name' fetches and stores "name", reading up to the closing quote or a zero
            	// character. A bare \G uses "response".
            	if (i < (chars.length - 2) && chars[i+2] == '\'')
            	{
            		i+=3;
            		while ((i < chars.length) && (chars[i] != '\'') && (chars[i] != 0))
            		{
            			sNamebuf.append(chars[i]);
            			i++;
            		}
            		
            		sWhat = new String(sNamebuf);
            		
            	}
            	else
            	{
            		sWhat  = "response";
            		i++;
            	}

            	// The value goes back under the same name. A null result stores nothing, and \G
            	// never writes to the stream.
            	String sValue = lookupParam.provideValue(sWhat);
            	
            	if (sValue != null)
            	{
            		lookupParam.putValue(sWhat, sValue);
            	}
            }
            else if (chars[i+1] == 'F')
            {
            	// For example, with "\F cmds.txt\rAT" the name is "cmds.txt" and i stops on the
            	// carriage return. The for loop's i++ steps over that character, so it is never
            	// sent, while "AT" is.
            	i++;
            		            	
            	StringBuffer sbuf = new StringBuffer();
            	i++;
            	
            	while ( (i<chars.length) && isspace ( chars [ i ] ) )
            		i++;
            	
            	while ( (i<chars.length) && !isspace ( chars [ i ])  )
            	{
            		sbuf.append(chars[i]);
            		i++;
            	}
            	
            	String fileStr = new String ( sbuf );
            	
            	sendFromFile ( fileStr, 60000 );
            	
            }

            else if (chars[i+1] == 'S')
            {
               // Nothing after \S in this field is processed.
               flush();
               return(1);
            }
            else if (chars[i+1] == 'W')
            {
               i++;
               Sleep.seconds(3);
            }
            else
            {
               // Any other escaped character is sent alone, without its backslash.
               i++;
               write(chars[i]);
            }
         }
         else if (chars[i] == C_PERCENT)
         {
            // A % starts a tag only if another % follows in the field. For example, with login set
            // to "guest", "%login%\r" writes "guest" and then a carriage return.
            boolean found = false;
            boolean expanded = false;

            int j;
            for (j = i+1; j < chars.length; j++)
            {
               if (chars[j] == C_PERCENT)
               {
                  found = true;
                  break;
               }
            }
            
            int len = j - ( i + 1);
            
            /* Variable substitution */
            if (found && len > 0 && lookupParam != null)
            {
                char tag[] = new char[len];

                for (int k = 0; k < len; k++)
                {
                    tag[k] = chars[k+i+1];
                }
                LastSentParameter = new String(tag);

                String valStr = lookupParam.provideValue(LastSentParameter);
                if (valStr != null)
                {
                   expanded = true;
                   write(valStr);
                   i += len + 1;
                }
                else
                {
                	logDB("processSend(): ===>var:" + LastSentParameter + "=NULL");
                	logDB("processSend(): lookupParam.provideValue( " + LastSentParameter +" ) ==  null !!!");
                }
            }
            // On a failed lookup only the opening % is written here. The tag and its closing %
            // then go out as plain text on later passes, so "%x%" is sent unchanged.
            if (!found || !expanded)
            {
               write('%');
            }
         }
         else
         {
            write(chars[i]);
         }
      }
      flush();

      return (sflag);
   }

   public int processExpect(String expect, long timeOut)
      throws IOException
   {
		return ( processExpect ( expect, timeOut, null ));
   }
   
   /**
    * Gathers literal text in sbuf and waits for it at each \p or \W and once more at the end. Each
    * wait uses the latest \E string and sTokenIfError. Returns 2 when a wait fails and 0
    * otherwise.
    */
   public int processExpect(String expect, long timeOut, String sTokenIfError)
      throws IOException
   {
      int sflag = 0;
      
      String cmd = EscapeSequence.translate(expect);
      char[] chars = cmd.toCharArray();
      StringBuffer sbuf = new StringBuffer();
      String sErrorString = null;
      StringBuffer sErrBuf = new StringBuffer();

      for (int i = 0; i < chars.length; i++)
      {
         if (chars[i] == '\\' && i < (chars.length - 1))
         {
            if (chars[i+1] == 'p')
            {
               // Wait for, and then pause
               if (!waitFor(new String(sbuf), remainingTimeout(), sErrorString, sTokenIfError))
               {
                  return (2);
               }
               sbuf = new StringBuffer();
               i++;
               Sleep.milliSeconds(400);


            }
            else if ( chars[i+1] == 'C' )
            {
            	i++;
            	logDB("processExpect ---processExpect(): CalculateAsgResponse");
            	calculateAsgResponse ();
            }
            else if (chars[i+1] == 'S')
            {
               // Returns without waiting for text already gathered in sbuf.
               i++;
               return (1);
            }
            else if (chars[i+1] == 'W')
            {
               // Wait for, and then wait
               if (!waitFor(new String(sbuf), remainingTimeout(), sErrorString, sTokenIfError))
               {
                  return (2);
               }
               sbuf = new StringBuffer();
               i++;
               Sleep.seconds(3);
            }
            else if ( chars[i+1] == 'E')
            {
            	// Process Error Case.
            	if (i < (chars.length - 2) && chars[i+2] == '\'')
            	{
            		// The error string applies to every later wait in this call. Without a quote
            		// after \E nothing is consumed, so the next pass appends 'E' to the expected
            		// text.
            		i+=3;
            		while ((i < chars.length) && (chars[i] != '\'') && (chars[i] != 0))
            		{
            			sErrBuf.append(chars[i]);
            			i++;
            		}
            		
            		sErrorString = new String(sErrBuf);
        		}
            }
            else
            {
               // Unknown escapes keep the backslash, and the next character is appended on the
               // following pass.
               sbuf.append(chars[i]);
            }
         }
         else if (chars[i] == C_PERCENT && i < (chars.length - 1) && chars[i+1] == C_PERCENT)
         {
            // A %%name% tag reads a value from the stream into lookupParam instead of matching
            // text. If the tag is not valid, the second % is handled on the next pass.
            boolean found = false;
            boolean expanded = false;

            int j;
            for (j = i + 2; j < chars.length; j++)
            {
               if (chars[j] == C_PERCENT)
               {
                  found = true;
                  break;
               }
            }
            
            int len = j - ( i + 2);
            
            if (!found || len <= 0 || lookupParam == null)
            {
                // Not a lookup, just add the character
                // and continue processing like normal
                sbuf.append(chars[i]);
            }
            else /* Lookup procedure */
            {
                char tag[] = new char[len];

                for (int k = 0; k < len; k++)
                {
                    tag[k] = chars[k+i+2];
                }
                
                i += (len + 2);
                
                String tagStr = new String(tag);
                String valueStr = null;
                
                // Text after the closing %, up to the next % or the end of the field, is the
                // delimiter to read up to. For example, "%%id%\r" reads until a carriage return. A
                // tag that ends the field, such as "%%challenge%" in asgLogin, reads a single
                // word.
                if (j < (chars.length - 1))
                {
                    // Got delimiter, grab that
                    StringBuffer delimiter = new StringBuffer();
                    int k,delLength;
                    for (k = j + 1, delLength = 0; k < chars.length && chars[k] != '%'; 
                        k++,delLength++)
                        delimiter.append(chars[k]);
                    
                    String sDelim = new String(delimiter);
                    // Leaves i on the last delimiter character. The for loop's i++ then lands on
                    // the terminating %, if there is one, which the next pass treats as a plain
                    // character or as the start of another tag.
                    i += delLength;
                    valueStr = readUntill(5000, sDelim);
                }
                else
                {
                    // Read a single word as value
                    valueStr = readWord(5000);
                }
                
                logDB("processExpect(): received value of " + tagStr + " = <"+ valueStr + ">");
                
                // The read happens before any text gathered earlier in this field has been waited
                // for. asgLogin therefore puts its prompt in an earlier field.
                lookupParam.putValue(tagStr, valueStr);
            }
         }
         else
         {
            sbuf.append(chars[i]);
         }
      }
      if (!waitFor(new String(sbuf), remainingTimeout(), sErrorString, sTokenIfError))
      {
    	  sflag = 2;
      }
      return (sflag);
   }
   
   /**
    * For example, "AT\r|OK-AT\r-OK|ATDT%phoneNumber%\r|CONNECT" sends "AT\r", expects "OK", sends
    * "AT\r", expects "OK", sends the dial string and expects "CONNECT". Each sub-send runs once
    * the preceding sub-expect returns, whatever its result. The loop ends when the fields or the
    * time run out.
    */
   public void sendAndExpect(String script, long timeOut) throws IOException
   {
	  if (script.length() == 0)
           return;
	  
	  int skip = 0;

      startTimeout(timeOut);
      
      LastSentParameter = null;

      // StringTokenizer skips empty tokens, so "a||b" yields two fields.
      StringTokenizer pst = new StringTokenizer(script, "|");

      while ( remainingTimeout() > 0 && pst.hasMoreTokens())
      {
         String send = pst.nextToken();

         skip = processSend(send, remainingTimeout());
         
         if (!pst.hasMoreTokens()) break;

         String expect = pst.nextToken();

         boolean substring = false;
         StringTokenizer sst = new StringTokenizer(expect, "-");
         while (remainingTimeout() > 0 && sst.hasMoreTokens())
         {
            substring = true;

            String subexpect = sst.nextToken();
            skip = processExpect(subexpect, remainingTimeout(),LastSentParameter);
            
            if (!sst.hasMoreTokens()) break;

            String subsend = sst.nextToken();

            skip = processSend(subsend, remainingTimeout());
            
         }
         // Reached when the field held only '-' characters, or when time ran out before the first
         // sub-expect. The whole field then goes to processExpect as one.
         if (!substring)
         {
				logDB("sendAndExpect(): processExpect=<" + expect + ">");
				skip = processExpect(expect, remainingTimeout(),LastSentParameter);
			}
      }
   }

   /**
    * Demo entry point. It loads "variable.prop", then runs dialup, or the single argument if one
    * is given, over System.in and System.out with a 60000 timeout.
    */
   public static void main(String[] argv)
   {
      String carrier = "at\\r|OK|atdt93034886351\\r|CONNECT-\\S-NO CARRIER-\\S";
      String s2 = "at\\r|\\S|atdt3037774321\\r|OK\\WCONNECT";
      String s0 = "at\\r|OK|atdt3037774321\\r|CONNECT";
      String s1 = "\\r ogin:-\\r-ogin:-\\r-ogin: %login%\\r assword: %password%\\r [513]";
      String attention = "\\r|\\S|\\p\\p\\p|\\S|+++|OK-\\r-\\S-\\p\\p\\p-\\S-+++-OK-\\r-\\S-\\p\\p\\p-\\S-+++-OK";
      String dialup = "AT\\r|OK-AT\\r-OK|ATM0V1&C1&D2\\\\N0S7=30\\r|OK|ATDT%phoneNumber%\\r|CONNECT";
      String testLogin = "\\S|\\p\\p\\p\\p|\\r|ogin: -\\r-ogin: -\\r-ogin: |\\S|\\p\\p\\p|%login%\\r|assword: |\\S|\\p\\p\\p|%password%\\r|[513] |ossi\\r|\\S|\\r|t|cnewterm\\rt\\r|[513] |%termType%\\r";
      String asgLogin = "\\S|\\p\\p\\p\\p|\\r|ogin:-\\r-ogin:-\\r-ogin:|\\S|\\p\\p\\p|%login%\\r|allenge:|\\S|\\p\\p\\p|\\S|%%challenge%|\\S|esponse:";

      String send = dialup;
      String baseFile = "variable.prop";
      
      showln("Starting from base properties:" + baseFile);
      Properties p = null;
      
	  try
	  {		  
		  /* Load properties */
		  p = LookupParameters.loadPropertiesFile(baseFile);
	  }
	  catch (IOException e)
	  {
		  showln( e.getMessage());
		  return;
	  }
	  LookupParameters lookupParam = new LookupParameters(p,
	          null);
      
      ScriptProtocol ucp;

      ucp = new ScriptProtocol(System.in, System.out,lookupParam);

      if (argv.length == 1)
      {
         send = argv[0];
      }
      long timeout = 60000;

      try
      {
         showln("***** Script:<" + send + ">");
         ucp.sendAndExpect(send, timeout);
      }
      catch (Exception e)
      {
         showln(e.getMessage());
		String msg = new String(ucp.getLastBytes());
		showln("lastBytes=<" + msg + ">");
		msg = new String(ucp.getLastBytes());
		showln("lastBytes=<" + msg + ">");
      }
   }
}/* End of ScriptProtocol */
