package example.lan.myapplication;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class LoginActivity extends FragmentActivity implements Setting.OnFragmentInteractionListener, TitleFragment.OnFragmentInteractionListener,Login2Fragment.OnFragmentInteractionListener, CaptchaShow.OnRtVcodeListener {

	boolean bQuitted;
	public boolean bSetting=false; 
	public static StringBuffer mycookies = new StringBuffer();
	StringBuilder ptwebqqhash,vfwebqqstr;
	public static String g_ownqqnum;
	BufferedWriter m_logbw ;
	static boolean m_bDebuging =false;
	static boolean bStopReceiveMsg = false;
	public static boolean bStartedService=false;
	public static Map<String,  Set<String> > m_map = new ConcurrentHashMap <String,  Set<String> >();
	
	public static Map<Long,  Long> m_RealGidNummap = new HashMap <Long,  Long>();
	private Map<Long,  Long> m_GidGcodemap,m_GidRealNummap; 
	private Map<Long,  String> m_GidNamemap,m_GRealNumNamemap; 
	
	public static UIHandler mUIHandler;
	public static KeepHashMap<Long, Item> g_items;
	
	boolean m_readgroupover; 
	boolean bNotShowingCaptcha;
	
	Object m_UinRealNumObject;		
	Map<Long, Long> m_UinRealNumMap;

	boolean importnottipsfirst;
	Long GetRealQQnumber(Long fakenum,boolean bGroup)
	{
		Long realnum=new Long(0);
		if (!bGroup)
		{
			synchronized(m_UinRealNumObject)
			{
				Long cachednum=m_UinRealNumMap.get(fakenum);
				if (cachednum!=null) return cachednum; 
			}
		}
		Date d = new Date();		
		//查询该fakenum的真实QQ号
		String timestr2 = String.format("%d", d.getTime());
		String processpath;
		if (bGroup)
		{
			Long gcodenum=m_GidGcodemap.get(fakenum);
			if (gcodenum==null) return realnum;
			processpath = String.format("http://s.web2.qq.com/api/get_friend_uin2?tuin=%d&verifysession=&type=4&code=&vfwebqq=%s&t=%s",
				gcodenum, vfwebqqstr, timestr2);
		}
		else
		{
			processpath = String.format("http://s.web2.qq.com/api/get_friend_uin2?tuin=%d&verifysession=&type=1&code=&vfwebqq=%s&t=%s",
				fakenum, vfwebqqstr, timestr2);
		}
			
		byte[] color = jvfunction.webget(processpath, "",mycookies,5);
		if (color != null) 
		{
			String imagebytebuf; 
			imagebytebuf = new String(color);
			StringBuilder rtmatchstr = new StringBuilder();String expressstr;
			expressstr = String.format("(?<=\"account\":)\\d+\\b");					
			boolean bGetmatch =jvfunction.GetFirstRegMatch(imagebytebuf,expressstr,rtmatchstr,true);
			if (bGetmatch){
				realnum=Long.parseLong(rtmatchstr.toString());
			}
		}
		
		if (!bGroup && realnum!=0)
		{
			synchronized(m_UinRealNumObject)
			{
				m_UinRealNumMap.put(fakenum,realnum);
			}			
		}
		return realnum;
	}
	
	void EnumGroupInfo()
	{
		m_readgroupover = false;
		
		m_GidGcodemap = new HashMap <Long,  Long>();
		m_GidRealNummap = new HashMap <Long,  Long>();
		m_GidNamemap = new HashMap <Long,  String>();
		m_GRealNumNamemap = new HashMap <Long,  String>();
		if(g_items != null)
			g_items.clear();
		 
		//读取本QQ的群列表的线程函数
		class EnumGroupthread implements Runnable 
		{
			Handler m_handler = null;
			public EnumGroupthread(Handler temphandler)
			{
				m_handler = temphandler;
			}
			public void run()  
			{		
				String processpath= String.format("http://s.web2.qq.com/api/get_group_name_list_mask2");
				String rstructstr=String.format("{\"hash\":\"%s\",\"vfwebqq\":\"%s\"}",hashO15312(mQQstr,ptwebqqhash.toString()),vfwebqqstr); 
				try {
					rstructstr=URLEncoder.encode(rstructstr,"UTF-8");
				} catch (Exception e) { e.printStackTrace();}
								
				String postdata=new StringBuilder().append("r=").append(rstructstr).toString();
				byte[] color = jvfunction.webget(processpath, postdata,mycookies,20);
				if (color != null) 
				{	 
					try {	
						String expressstr,imagebytebuf = new String(color, "UTF-8");
						ArrayList<String>   getgidbackstr,getcodebackstr,getnamebackstr;
						expressstr= String.format("(?<=,\"gid\":)\\d+\\b");							
						getgidbackstr=jvfunction.GetRegEX(imagebytebuf,expressstr);
						expressstr= String.format("(?<=\"code\":)\\d+\\b");							
						getcodebackstr=jvfunction.GetRegEX(imagebytebuf,expressstr);
						expressstr= String.format("(?<=\"name\":\").+?(?=\")");							
						getnamebackstr=jvfunction.GetRegEX(imagebytebuf,expressstr);
						 
						
						if (getnamebackstr.size()==getcodebackstr.size() && getnamebackstr.size()==getgidbackstr.size())
						{
							for (int i = 0; i < getnamebackstr.size(); i++) 			
							{
								String tempname=getnamebackstr.get(i);
								long falsegroupUin2=jvfunction.str2Long(getcodebackstr.get(i));
								long falsegroupUin=jvfunction.str2Long(getgidbackstr.get(i));
								m_GidGcodemap.put(falsegroupUin, falsegroupUin2);
								//查询真实群号，失败时再查询一次		
								long realGroupUin=GetRealQQnumber(falsegroupUin,true);					
								if (realGroupUin==0){
									realGroupUin=GetRealQQnumber(falsegroupUin,true);									
								}
								m_RealGidNummap.put(realGroupUin, falsegroupUin);
								m_GidRealNummap.put(falsegroupUin, realGroupUin);
								m_GidNamemap.put(falsegroupUin, tempname);		
								m_GRealNumNamemap.put(realGroupUin,tempname);
							} 
						} 
					}
					catch (Exception e) { e.printStackTrace();}				 	
				} 
				
				Message msg = new Message();
				msg.what=5;
				m_handler.sendMessage(msg);				
			}		
		};
		
		Thread th = new Thread(new EnumGroupthread(mUIHandler));
		th.start(); 
	}
	
	void WaitToFinish()
	{
		//进入关闭窗体的线程函数
		class Quitthread implements Runnable 
		{
			Handler m_handler = null;
			public Quitthread(Handler temphandler)
			{
				m_handler = temphandler;
			}
			public void run()  
			{ 
				String vername=String.format("android%s",jvfunction.getVersionName(LoginActivity.this));
				String processpath = String.format("http://www.robot.example/robot2.php?qqnum=%s&version=%s&country=%s", g_ownqqnum,vername,"cn");
				StringBuffer m_sharecookie = new StringBuffer();
				byte[] color = jvfunction.webget(processpath, "", m_sharecookie,5); 
				Message msg = new Message();
				if (color != null) 
				{	
					Bundle bundle = new Bundle();
					bundle.putByteArray("img", color);
					msg.setData(bundle);							
				}
				msg.what = 55;
				
				//等待退出标志，最多约3秒
				int count=0;
				while(!bQuitted && count<30)
				{
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) { e.printStackTrace(); }
					count++;
				}
				
				m_handler.sendMessage(msg);
			}		
		};
		
		Thread th = new Thread(new Quitthread(mUIHandler));
		th.start(); 
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
	{ 
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) 
		{
			if (bSetting)
			{
				SwitchFragment(5);
				return true;
			}
			if (bStartedService){
				if (!bStopReceiveMsg){
					NormalToast("软件在后台运行，如想彻底退出，需点菜单键，选退出菜单！");
					moveTaskToBack(true);
					return true;
				}
				if (bNotShowingCaptcha)
					ClearAndStopService(true);
			}
		}
		return super.onKeyDown(keyCode, event);
    }
	
	String GetRandAnswer(Set<String> answerset){
		if (answerset==null)
			return null;
		int mepos,pos=0,nsize;
		nsize=answerset.size();
		if (nsize==0)
			return null;
		mepos=(int) (Math.random()*nsize);
		String answer;
		for (Iterator<String> iterator = answerset.iterator(); iterator.hasNext();) 
		{  
			answer = (String) iterator.next();			
			if (pos==mepos)
				return answer;
			pos++;
		}	
		return null;
	}
	
	boolean IsKuQText(String m_selectfilename)
	{
		InputStreamReader inputStreamReader =null;
		InputStream inStream=null;String code =  "";		
		try 	
		{
			code = jvfunction.codeString(m_selectfilename);
			inStream = new FileInputStream(m_selectfilename);
		} catch (Exception e) {e.printStackTrace();}
		try
		{				
			if (code.length() > 0)
				inputStreamReader = new InputStreamReader(inStream, code);				
			else
				inputStreamReader = new InputStreamReader(inStream);
		}catch (Exception e) {e.printStackTrace();}
		BufferedReader reader = new BufferedReader(inputStreamReader);		
		int emptycount=0;
		try {
			String line;
			while ((line = reader.readLine()) != null)
			{
					if (line.length()==0)
					{
						emptycount++;
						continue;
					}
					if (line.indexOf('\t')!=-1 || line.indexOf(' ')!=-1)
					{
						emptycount--;
					}
					else
						emptycount++;
			}
		} catch (IOException e) {e.printStackTrace();}
		
		try {
			inStream.close();
			inputStreamReader.close();				
			reader.close();
		}catch (IOException e) {e.printStackTrace();}
		
		return emptycount>5;
	}
	
	String hashO(String uin, String ptwebqq) 
	{
		StringBuilder m = new StringBuilder();
		m.append(ptwebqq);
		m.append("password error");
		int b = 0;
		StringBuilder t = new StringBuilder();
		do 
		{
			if (t.length() >= m.length()) 
			{
				b = m.length();
				t.replace(0, t.length(),
						t.substring(0, b));
				break;
			}
			t.append(uin);
		} while (t.length() != m.length());
		StringBuilder temp1 = new StringBuilder();
		for (int i = 0; i < t.length(); i++) 
		{
			temp1.append((char) (t.charAt(i) ^ m.charAt(i)));
		}
		String key="0123456789ABCDEF";
		t.replace(0, t.length(), "");
		for (int i = 0; i < m.length(); i++) 
		{
			t.append(key.charAt((((int) temp1.charAt(i)) >> 4) & 0xf));
			t.append(key.charAt((((int) temp1.charAt(i)) & 0xf)));
		}
		return t.toString();
	}
	
	String hashO15312(String uin, String ptwebqq) 
	{
		StringBuilder m=new StringBuilder();
		StringBuilder t = new StringBuilder();
		StringBuilder temp2 = new StringBuilder();
		StringBuilder temp3 = new StringBuilder();
		long long_uin=jvfunction.str2Long(uin);
		
		t.setLength(ptwebqq.length());
		for (int i = 0; i < ptwebqq.length(); i++) 
		{
			t.setCharAt(i%4,(char) (t.charAt(i%4)^ptwebqq.charAt(i)));
		}
		String w[]={"EC","OK"};
		temp2.setLength(4);
		temp2.setCharAt(0,(char)((((long_uin>>24)&0xFF))^ w[0].charAt(0)));
		temp2.setCharAt(1,(char)((((long_uin>>16)&0xFF))^ w[0].charAt(1)));
		temp2.setCharAt(2,(char)((((long_uin>>8)&0xFF))^ w[1].charAt(0)));
		temp2.setCharAt(3,(char)((((long_uin>>0)&0xFF))^ w[1].charAt(1)));
		m.setLength(8);
		for (int i = 0; i < 8; i++) 
		{
			if (i%2==0)
				m.setCharAt(i,t.charAt(i>>1));
			else
				m.setCharAt(i,temp2.charAt(i>>1));
		}
		String key="0123456789ABCDEF";
		temp3.replace(0, temp3.length(), "");
		for (int i = 0; i < m.length(); i++) 
		{
			temp3.append(key.charAt((((int) m.charAt(i)) >> 4) & 0xf));
			temp3.append(key.charAt((((int) m.charAt(i)) & 0xf)));
		}
		return temp3.toString();
	}
	
	void ReadMapFile(String m_selectfilename,InputStream inStream,Map<String, Set<String> > temp_map)
	{
		boolean bKuQflag=false;
		InputStreamReader inputStreamReader =null;
		String code =  "";
		if (inStream==null && m_selectfilename!=null)
		{	
			try 	
			{
				bKuQflag=IsKuQText(m_selectfilename);
				
				code = jvfunction.codeString(m_selectfilename);
				inStream = new FileInputStream(m_selectfilename);
			} catch (Exception e) {e.printStackTrace();}
		}
		try
		{				
			if (code.length() > 0)
				inputStreamReader = new InputStreamReader(inStream, code);				
			else
				inputStreamReader = new InputStreamReader(inStream);
			
		}catch (Exception e) {e.printStackTrace();}
		if (inputStreamReader==null)
			NormalToast("导入的文本文件无效！");
		BufferedReader reader = new BufferedReader(inputStreamReader);
		
		int presize=temp_map.size();
		temp_map.clear();
		try {
			String line;
			if (bKuQflag)
			{
				String frontstr,backstr;
				while ((line = reader.readLine()) != null)
				{
					frontstr=line;
					if (line.length()==0){
						frontstr=reader.readLine();
						if (frontstr==null)
							break;
					}						
					if (frontstr.length()==0)
						continue;
					backstr=reader.readLine();
					if (backstr!=null)
					{
						if (backstr.length()==0)
							continue;
						frontstr=frontstr.trim();
						backstr=backstr.trim();
						Set<String> tempvalueset=temp_map.get(frontstr);
						if (tempvalueset==null)
						{
							tempvalueset = new HashSet<String>();
						}
						tempvalueset.add(backstr);
						temp_map.put(frontstr, tempvalueset);
					}				
					else
						break;
				}			
			}
			else
			{
				while ((line = reader.readLine()) != null)
				{
					String askanswer []=line.split("\t");
					if (askanswer.length>1)
					{
						Set<String> tempvalueset=temp_map.get(askanswer[0]);
						if (tempvalueset==null)
						{
							tempvalueset = new HashSet<String>();
						}
						tempvalueset.add(askanswer[askanswer.length-1]);
						temp_map.put(askanswer[0], tempvalueset);
					}				
					else
					{
						// Split with space
						askanswer = line.split(" ");
						if (askanswer.length > 1)
						{
							Set<String> tempvalueset=temp_map.get(askanswer[0]);
							if (tempvalueset==null)
							{
								tempvalueset = new HashSet<String>();
							}

							tempvalueset.add(askanswer[askanswer.length-1]);
							temp_map.put(askanswer[0], tempvalueset);
						}
					}
				}			
			}
					
		} catch (IOException e) {e.printStackTrace();}
		finally{
			try {
				inStream.close();
				inputStreamReader.close();				
				reader.close();
			}catch (IOException e) {e.printStackTrace();}
		}
		
		if (temp_map.size()==0)
			NormalToast("导入的文本文件无效！");
		else if(presize>0)
		{
			if (!importnottipsfirst)
			{
				String strtips=String.format("成功导入%d条自动回复！", temp_map.size());	
				NormalToast(strtips);
			}else
				importnottipsfirst=false;
					
		}
	}
	
	public static boolean AddPairtoFile(Pair<String,String> mypair,String tempreplyfilename) throws IOException{
			String local_file=Environment.getExternalStorageDirectory().getAbsolutePath()+"/示例qq机器人/";
			File f = new File(local_file);
			if (!f.exists()) {
				f.mkdirs();
			}
			BufferedWriter bw = null;
			try 
			{		
				 bw= new BufferedWriter(new FileWriter(tempreplyfilename,true));
				 if (bw==null) return false;
			} catch (Exception e) {e.printStackTrace();return false;}
			
			String line=String.format("%s\t%s",mypair.first,mypair.second);
			bw.write(line);
			bw.newLine();
			bw.close();
			
			return true;
	}
	
	boolean WriteMapFile(Map<String, Set<String> > m_map,String tempreplyfilename) throws IOException
	{
			String local_file=Environment.getExternalStorageDirectory().getAbsolutePath()+"/示例qq机器人/";
			File f = new File(local_file);
			if (!f.exists()) {
				f.mkdirs();
			}
			BufferedWriter bw = null;
			try 
			{		
				 bw= new BufferedWriter(new FileWriter(tempreplyfilename));
				 if (bw==null) return false;
			} catch (Exception e) {e.printStackTrace();return false;}
			
			for (Iterator<Map.Entry<String, Set<String>>> it = m_map.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, Set<String>> entry = it.next();
				Set<String> tempvalueset=entry.getValue();			
				for (Iterator<String> iterator = tempvalueset.iterator(); iterator.hasNext();) 
				{   
				    String s = (String) iterator.next();
				    String line=String.format("%s\t%s",entry.getKey(),s);
					bw.write(line);
					bw.newLine();
				}
			}
			bw.close();
			
			return true;
	}

	void NormalToast(String outstr)
	{
		if (m_bDebuging)
			if (m_logbw!=null)
			{
				try 
				{
					Date d = new Date();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
					sdf.setTimeZone(   TimeZone.getTimeZone( "GMT+8"   )   );  
					String line=String.format("%s\t%s",outstr,sdf.format(d));
					m_logbw.write(line);
					m_logbw.newLine();
					m_logbw.flush();
					
				} catch (Exception e) {e.printStackTrace();}
			}
		//只有自己应用处于前台才能显示提示而不干扰他人
		if (jvfunction.isApplicationShowing(getPackageName(),this))
		{
			Toast.makeText(getApplicationContext(), outstr, Toast.LENGTH_SHORT).show();
		}
	}

    private String mQQstr;
}
