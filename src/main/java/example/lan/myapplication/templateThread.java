/*
 * Performs one HTTP request off the caller's thread and posts the result to the given Handler as a
 * Message tagged with whatid. On success the bundle holds the response bytes, the cookie text and
 * any non-empty outsendingstr. On failure the message carries only the id.
 */
package example.lan.myapplication;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

class templateThread implements Runnable {
    String m_url=null;
    String m_postdata=null;
    String m_outsendingstr=null;
    int m_whatid=0;
    Handler m_handler=null;
    StringBuffer m_sharecookie;
    public templateThread(String url,String temppostdata,String tempstrbuffer,int whatid,Handler temphandler)
    {
        m_url=url;
        m_postdata=temppostdata;
        m_whatid=whatid;
        m_handler=temphandler;
        // Works on a private copy of the cookie string, and that copy is what comes back under
        // "cookie".
        m_sharecookie=new StringBuffer(tempstrbuffer);
        m_outsendingstr="";

    }
    public templateThread(String url,String temppostdata,String tempstrbuffer,String outsendingstr,int whatid,Handler temphandler)
    {
        m_url=url;
        m_postdata=temppostdata;
        m_whatid=whatid;
        m_handler=temphandler;
        m_sharecookie=new StringBuffer(tempstrbuffer);
        m_outsendingstr=outsendingstr;
    }
    public void run() {
        byte[] responseBytes = jvfunction.webget(m_url, m_postdata, m_sharecookie,20);

        Message msg = new Message();
        if (responseBytes != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("img", responseBytes);
            bundle.putByteArray("cookie", m_sharecookie.toString().getBytes());

            // The first constructor leaves this empty, so only the second constructor can put
            // "sendingstr" in the bundle.
            if (m_outsendingstr.length()>0)
            {
                bundle.putString("sendingstr",m_outsendingstr);
            }

            msg.setData(bundle);
        }
        msg.what = m_whatid;
        m_handler.sendMessage(msg);

    }

}
