package com.pelvonia.asteria.util.condition.fixedfield;

/**
 * InvalidRecordLengthException exception may be thrown while attempting to
 * set the record length of a fixed field filter.
 *
 */
public class InvalidRecordLengthException extends Exception
{
   /**
    * A fixed value keeps serialized instances compatible, since exceptions are Serializable.
    */
   private static final long serialVersionUID = 8713813043086545813L;

   public InvalidRecordLengthException()
   {
       super();
   }

   /**
    * FixedFieldFilter.setRecordLength uses this form to say the length is shorter than the field
    * specs need.
    */
   public InvalidRecordLengthException (String msg)
   {
       super (msg);
   }
}
