package com.elrorio.inspect;

import com.elrorio.inet.email.EmailAddress;

/**
 *  Thrown to indicate an invalid e-mail address.
 */
public class InvalidEmailException extends Exception
{
   /**
    * Codes are spaced by 100 and rise with the inspection step that failed. IO_ERROR is the
    * default, so exceptions built from a message and no code carry it.
    */
   public final static int IO_ERROR = 0;
   public final static int INVALID_SYNTAX_ERROR = 100;
   public final static int DENIED_DOMAIN_ERROR = 200;
   public final static int INVALID_DOMAIN_ERROR = 300;
   public final static int INVALID_MX_ERROR = 400;
   public final static int INVALID_USER_ERROR = 500;

   private EmailAddress email;
   private int errorCode = IO_ERROR;


   /**
     *  Constructs a new exception with the specified detail message and invalid e-mail address.
     *
     *  @param message the detail message
     *  @param email email that generated the error
     */
     public InvalidEmailException(String message, String email)
     {
        super(message);
        this.email = new EmailAddress(email);
    }


   /**
     *  Constructs a new exception with the specified detail message, cause
     *  and invalid e-mail address.
     *
     *  @param message the detail message
     *  @param email email that generated the error
     *  @param cause the underlying cause of the exception
     */
     public InvalidEmailException(String message, String email, Throwable cause)
     {
        super(message, cause);
        this.email = new EmailAddress(email);
    }


   /**
     *  Constructs a new exception
     *
     *  @param email email that generated the error
     *  @param errorCode the reason of invalidity
     */
     public InvalidEmailException(String email, int errorCode)
     {
        // No message is passed to the superclass. getMessage builds one from the code.
        this.email = new EmailAddress(email);
        this.errorCode = errorCode;
    }

   /**
     *  Returns the invalid e-mail address caused by this exception
     *
     */
    public String getEmail()
    {
        return email.toString();
    }


   /**
     *  Returns the error code describing why the e-mail is invalid
     *
     */
    public int getErrorCode()
    {
        return errorCode;
    }


   /**
     *  Returns a message describing the exception
     *
     */
    public String getMessage()
    {
        // A cause's message takes precedence, so exceptions built with a cause report the
        // underlying error text rather than a code-based one.
        if (getCause() != null)
        {
            return  getCause().getMessage();
        }
        else
        {
            // This text is returned for IO_ERROR without a detail message, or any unknown code,
            // when there is no cause.
            String message = "Invalid error code returned";

            switch (errorCode)
            {
                case(IO_ERROR):
                if (super.getMessage() != null)
                {
                    message = super.getMessage();
                }
                break;

               case(INVALID_SYNTAX_ERROR):
                {
                    message = "Sorry, the syntax of email " + email.getEmail() + " is invalid.";
                }
                break;

               case(INVALID_DOMAIN_ERROR):
                {
                    message = "Sorry, I couldn't find any host named " + email.getDomain();
                }
                break;

                case(INVALID_MX_ERROR):
                {
                    message = "Sorry, I couldn't find any MX records for host named " + email.getDomain();
                }
                break;

                case(DENIED_DOMAIN_ERROR):
                {
                   message = "Sorry, email is denied for domain " + email.getDomain();
               }
               break;

                case(INVALID_USER_ERROR):
                {
                   message = "Sorry, the email " + email.getEmail() + " is not valid on this domain.";
                }
            }

            return message;
        }
    }

}
