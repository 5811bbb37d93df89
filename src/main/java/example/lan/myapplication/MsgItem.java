/*
 * Holds a message's sender and group numbers, group flag, text and additionalstr.
 */
package example.lan.myapplication;

class MsgItem {
   long sendqq;
   long groupuin;
   boolean qunflag;
   public String msg;
    public String additionalstr;
}
