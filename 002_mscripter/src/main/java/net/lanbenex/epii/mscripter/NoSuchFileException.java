/*
 * Checked exception reporting a missing file, with or without a message.
 */
package net.lanbenex.epii.mscripter;

public class NoSuchFileException extends Exception
{

  public NoSuchFileException()
  {
    super();
  }


  public NoSuchFileException(String s)
  {
    super(s);
  }

}
