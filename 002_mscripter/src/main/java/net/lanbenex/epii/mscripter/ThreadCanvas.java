/*
 * Contract for a canvas driven frame by frame: logic step, drawing and error exit.
 */
package net.lanbenex.epii.mscripter;

interface ThreadCanvas
{

  /**
   *proc
   */
  public void proc();


  /**
   *paint
   */
  public void paint();


  public void errorExit(String message);

}
