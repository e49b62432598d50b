package com.jaltatia.eagle.connection.protocol;

/**
 * Callback used by processRecord. It is called for every line read, including the termRec line,
 * and crec counts the records before the current one.
 */
public interface DataRecordInterface
{
   /** This method is called for each data record received from a Measurement
    *  Device.
    *  @param msg String record.
    *  @param termRec a string to be treated as the last record in the data set.
    *  @param nrec the maximum number of records to be read.
    *  @param crec an integer value defining the number of records have been
    *         processed.
    */
   void	process (String msg, String termRec, long nrec, long crec);

}
