/*
 * Runs a background Android service whose single worker thread loops until the service is
 * destroyed. Each pass long-polls a chat channel through jvfunction.webget, using the request body
 * and cookies held in LoginActivity static fields. It then sends either the reply bytes or a
 * "none" marker as a broadcast limited to this app's package. The loop also watches
 * LoginActivity.g_Receive_times and relaunches LoginActivity when that counter stops rising.
 * onDestroy only sets the volatile flag that the loops check.
 */
package example.lan.myapplication;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.net.URLEncoder;

//receive msg


public class ReceiveMsg extends Service {
    /**
     * Written by onDestroy on the main thread and read by the worker loops, so volatile is what
     * makes the stop request visible to them.
     */
    private volatile boolean threadDisable;
    private int count;
    private String m_psessionstr;
    Boolean m_overflag=false;
    Boolean m_bGetNotify=true;
    int waittimes=0;
    int sleeptimes=0;
    final Object m_timeoutObject=new Object();
    final Object m_timeoutObject2=new Object();
    byte[] responseBytes=null;
    boolean m_getingdata=false;
    Thread thread1;

    public ReceiveMsg() {
        }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A sticky service restarted by the system gets no intent.
        if (intent != null)
            m_psessionstr= intent.getStringExtra("psessionidstr");
        String processpath=  "http://d.web2.qq.com/channel/poll2";
        // The psession value is inserted as given, so a missing extra is formatted as the text
        // null.
        String rstructstr=String.format("{\"clientid\":%d,\"psessionid\":\"%s\",\"key\":0,\"ids\":[]}",LoginActivity.clientID,m_psessionstr);

        try {
            // Form-encodes the JSON so it can be sent as the value of the r parameter; UTF-8 is a
            // charset every Java runtime must support.
            rstructstr = URLEncoder.encode(rstructstr, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        rstructstr="r="+rstructstr;


        // One polling thread serves the service, however often it is started.
        if (thread1 == null) {
            thread1=new Thread(new CheckmsgThread(processpath,rstructstr));
            thread1.setPriority(Thread.MAX_PRIORITY);
            thread1.start();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Does not interrupt the thread, so a webget call already in progress finishes before the
        // loop sees the flag and exits.
        threadDisable = true;
    }


    class CheckmsgThread implements Runnable {

        Boolean m_overflag=false;


        public CheckmsgThread(String url,String postdata)
        {

        }
        public void run() {
            int counttime=0;
            int last_rc_times=0;
            int notincreasetimes=0;

            while (!threadDisable) {

                // restart the login activity when the receive counter stalls for three checks in a row
                if (counttime>10)  {
                    counttime=0;
                    if (LoginActivity.g_Receive_times== last_rc_times)
                        notincreasetimes++;
                    else
                        notincreasetimes=0;
                    last_rc_times=LoginActivity.g_Receive_times;
                    if (notincreasetimes==3) {
                        notincreasetimes=0;
                        if (LoginActivity.m_bDebuging) jvfunction.DebugLogRecord("restarting……");
                        Intent intent = new Intent();
                        // NEW_TASK is required because the activity is started from a Service
                        // context rather than from an Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("restart", true);
                        intent.setClass(ReceiveMsg.this.getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                }

                // m_getingdata is false while the request is outstanding and true once webget has
                // returned, whether or not it got a reply.
                m_getingdata=false;
                long d1 = System.currentTimeMillis();
                responseBytes = jvfunction.webget("http://d.web2.qq.com/channel/poll2", LoginActivity.g_receivemsgdata, LoginActivity.mycookies, 125);

                long d2 = System.currentTimeMillis();
                long timegap=(d2 - d1) / 1000;
                // Integer division truncates, so a 100.9 second request gives 100 and is not
                // logged in debug mode.
                if((timegap)>100&&LoginActivity.m_bDebuging) jvfunction.DebugLogRecord("时间间隔："+timegap);
                m_getingdata=true;
                waittimes=0;


                Intent intent = new Intent();
                intent.setAction("android.intent.action.MY_RECEIVER");
                // Naming the package keeps the broadcast inside this app.
                intent.setPackage(getPackageName());

                if (responseBytes != null) {
                    intent.putExtra("img", responseBytes);
                    sendBroadcast(intent);
                    // Cleared so the shared field does not carry this reply into a later pass.
                    responseBytes =null;
                } else {
                        // A failed poll sends the "none" broadcast unless LoginActivity.retrytimes
                        // is -1, in which case nothing is sent.
                        if (LoginActivity.retrytimes != -1) {
                            intent.putExtra("none", "none");
                            sendBroadcast(intent);
                        }
                }

                try {
                    if (LoginActivity.g_nodatasotoslow)
                    {
                        Thread.sleep(10);
                        counttime++;
                    }
                    else {
                        Thread.sleep(10);
                        counttime++;
                    }

                } catch (InterruptedException e) {
                    // An interrupt is only printed; the loop keeps going, and only threadDisable
                    // ends it.
                    e.printStackTrace();
                }




            }
        }
    }

    class WebGetThread implements Runnable {
        public WebGetThread()
        {
        }

        /**
         * Issues the same request with 30 in place of 125, then broadcasts either the reply or
         * "none" unconditionally. m_overflag here is the service's field, since this class
         * declares none of its own.
         */
        void helpGetweb(){
            responseBytes = jvfunction.webget("http://d.web2.qq.com/channel/poll2", LoginActivity.g_receivemsgdata, LoginActivity.mycookies, 30);
            m_overflag=true;
            Intent intent = new Intent();
            intent.setAction("android.intent.action.MY_RECEIVER");
            intent.setPackage(getPackageName());

            if (responseBytes != null) {
                intent.putExtra("img", responseBytes);
                sendBroadcast(intent);
            } else {
                intent.putExtra("none", "none");
                sendBroadcast(intent);
            }
        }
        public void run() {
            Boolean temthreadover =false;
            while (! threadDisable) {
                boolean tempgetnotify;
                // The flag is read and the wait happens under the same lock, so a notify sent
                // under that lock cannot fall between the check and the wait.
                synchronized (m_timeoutObject2) {
                    tempgetnotify=m_bGetNotify;
                    if (m_bGetNotify)
                    {
                        try {
                            System.out.println("prepare next webget wait");
                            m_timeoutObject2.wait();
                            System.out.println("Get next webget wait");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                System.out.println("prepare webget"+tempgetnotify);
                // tempgetnotify holds the value seen before waiting, so when it was false the pass
                // skips the request and goes straight to the notify.
                if (tempgetnotify){
                    temthreadover=true;
                    responseBytes = jvfunction.webget("http://d.web2.qq.com/channel/poll2", LoginActivity.g_receivemsgdata, LoginActivity.mycookies, 30);
                    m_overflag=true;
                    System.out.println("webget done");
                }

                    synchronized (m_timeoutObject) {
                        // Wakes one thread waiting on m_timeoutObject after every pass, whether or
                        // not a request ran.
                        m_timeoutObject.notify();
                        System.out.println("notified");
                    }

            }
        }
    }
}
