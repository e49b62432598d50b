/*
 * Converts C-style backslash escapes in script text into the characters they stand for, and tests
 * characters for whitespace. ScriptProtocol passes every send field, expect field and file line
 * through translate before it handles its own escapes, so escapes that translate does not
 * recognise reach it intact.
 */
package com.jaltatia.eagle.connection.protocol;

public class EscapeSequence
{
   private static final boolean C_DEBUG = false;

   static final int C_BS     = 0x08;
   static final int C_HT     = 0x09;
   static final int C_LF     = 0x0a;
   static final int C_VT     = 0x0b;
   static final int C_FF     = 0x0c;
   static final int C_CR     = 0x0d;
   static final int C_SPACE  = 0x20;

   /**
    * True for HT, LF, VT, FF and CR (the range 0x09 to 0x0d) and for space. Backspace, 0x08, falls
    * just below the range.
    */
   public static boolean isspace(int c)
   {
      if (((c >= C_HT) && (c <= C_CR)) || (c == C_SPACE)) return true;

      return false;
   }

   /**
    * Scans left to right. A backslash with at least one character after it consumes that
    * character, or three octal digits, so in "\\n" the first backslash consumes the second and the
    * 'n' stays an ordinary letter.
    */
   public static String translate(String script)
   {
      StringBuffer sbuf = new StringBuffer();
      // Works char by char, so text outside ASCII passes through unchanged.
      char[] chars = script.toCharArray();
   
      for (int i = 0; i < chars.length; i++)
      {
         if (chars[i] == '\\' && i < (chars.length - 1))
         {
            if (chars[i+1] == 'b')
            {
               i++;
               sbuf.append('\b');
            }
            else if (chars[i+1] == 'f')
            {
               i++;
               sbuf.append('\f');
            }
            else if (chars[i+1] == 'n')
            {
               i++;
               sbuf.append('\n');
            }
   
            else if (chars[i+1] == 'r')
            {
               i++;
               sbuf.append('\r');
            }
            else if (chars[i+1] == 't')
            {
               i++;
               sbuf.append('\t');
            }
            else if (chars[i+1] == 'v')
            {
               i++;
               sbuf.append('\013');
            }
            else if (chars[i+1] == '\\')
            {
               i++;
               sbuf.append('\\');
            }
            else if (chars[i+1] == '\'')
            {
               i++;
               sbuf.append('\'');
            }
            else if (i < (chars.length - 3) &&
                     chars[i+1] >= '0' && chars[i+1] <= '7' &&
                     chars[i+2] >= '0' && chars[i+2] <= '7' &&
                     chars[i+3] >= '0' && chars[i+3] <= '7')
            {
               char[] oct = new char[3];
               oct[0] = chars[i+1];
               oct[1] = chars[i+2];
               oct[2] = chars[i+3];
               int value = Integer.parseInt(new String(oct), 8);
               sbuf.append((char) value);
               i += 3;
            }
            else
            {
               // Unknown escapes such as "\p" or "\S" keep both characters, so ScriptProtocol still
               // sees them. A trailing lone backslash is kept as well.
               sbuf.append(chars[i]);
               sbuf.append(chars[i+1]);
               i++;
            }
         }
         else
         {
            sbuf.append(chars[i]);
         }
      }
      return new String(sbuf);
   }

} /* End of EscapeSequence */
