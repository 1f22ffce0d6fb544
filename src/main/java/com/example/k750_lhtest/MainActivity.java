/*
 * Runs a hot-loop test for a serial card dispenser through the static K720_Serial API, with an
 * Android screen that connects, starts or stops the loops and shows a timestamped log. Connecting
 * opens the port and scans device addresses, and its success enables the test buttons. Each start
 * button sets a static flag and launches a worker thread. That thread polls the sensor state,
 * moves a card, optionally runs detect, serial-number, key, write and read steps, and times each
 * one. Workers never touch the log view directly; they post String messages to the Handler, which
 * appends them on the UI thread. The stop button clears the flags, and the loops exit at their
 * next check.
 */
package com.example.k750_lhtest;

import K720_Package.K720_Serial;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import android_ttceserialport_api.SerialPortFinder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends Activity {
	
	/**
	 * Log view that ShowLog appends to; it is written only from the UI thread, either directly in
	 * click handlers or through the Handler.
	 */
	public TextView LogMessage;
	/**
	 * The only message code the Handler acts on; every worker message carries it and a String in
	 * obj.
	 */
	public final int MESSAGE_SHOW = 1;
	/**
	 * Shared by setMaxLines in onCreate and by the scroll arithmetic in ShowLog, so the visible
	 * window and the scroll offset stay consistent.
	 */
	public static final int MAX_LINES = 18; //期望显示的最大行数
	
	/**
	 * Loop conditions for the two worker threads: set by the start buttons, cleared by the stop
	 * button. The send loop also checks its flag while waiting for a card to reach the read
	 * position.
	 */
	public static volatile boolean ExcuteSendCardFlag = false;   //发卡热测试循环标志
	public static volatile boolean ExcuteRetainCardFlag = false; //收卡热测试循环标志
	public static int Count = 0;
	
	/**
	 * Created in onCreate before any listener can fire; the disconnect handler and both worker
	 * threads call through this instance.
	 */
	public static K720_Serial k720 = null;
	
	/**
	 * Set by the connect handler to the first address that answers K720_AutoTestMac; every later
	 * device call passes it, so a test started before a successful connect uses 0.
	 */
	public static byte MacAddr = 0; //Mac地址
	
	/**
	 * Filled by K720_AutoTestMac during the address scan; the worker threads pass their own local
	 * arrays instead.
	 */
	public static String[] RecordInfo = new String[2];  //设备热测试记录信息
	
	public EditText StrPortText;
	
	public Button ConnectButon;
	public Button DisConnectButon;
	public Button StartSendCardButon;
	public Button StartRetainCardButon;
	public Button StopTestButon;
	
	public static CheckBox DetectCardCB;
	public static CheckBox GetCardIdCB;
	public static CheckBox ReadCardCB;
	public static CheckBox WriteCardCB;
	
    public static SerialPortFinder m_SerialPortFinder = null;
    private Spinner ComSpinner;

	/**
	 * Sector and block are passed unchanged to the key, write and read calls, so all three touch
	 * the same block.
	 */
	public static byte SectorAddr = 10;      //操作的扇区，目前固定为10
	public static byte BlockAddr = 0;        //操作的块，目前固定为0
	/**
	 * Six-byte key handed to K720_S70LoadSecKey before any read or write.
	 */
	public static byte[] PassWord = new byte[]{(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF};   //密码（固定）
	/**
	 * Sixteen bytes, matching the 16-byte ReadData buffer; when both write and read are checked,
	 * the read-back log should show 32 hex digits of "11".
	 */
	public static byte[] WriteData = new byte[]{0x11,0x11,0x11,0x11,0x11,0x11,0x11,0x11,0x11,0x11,0x11,0x11,0x11,0x11,0x11,0x11};  //写入向量（固定）
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        LogMessage = (TextView)findViewById(R.id.textView1);
        // A TextView scrolls only with a movement method set; ShowLog also scrolls it
        // programmatically once the text outgrows MAX_LINES.
        LogMessage.setMovementMethod(new ScrollingMovementMethod()); //设置日志可以滚动查看
        LogMessage.setMaxLines(MAX_LINES); //设置显示的最大行数
        LogMessage.setText("");
        
        StrPortText = (EditText)findViewById(R.id.editText1);
        ConnectButon = (Button)findViewById(R.id.button1);
        DisConnectButon = (Button)findViewById(R.id.button2);
        StartSendCardButon  = (Button)findViewById(R.id.button3);
        StartRetainCardButon = (Button)findViewById(R.id.button4);
        StopTestButon = (Button)findViewById(R.id.button5);
        
        DetectCardCB = (CheckBox)findViewById(R.id.checkBox1);
        GetCardIdCB = (CheckBox)findViewById(R.id.checkBox2);
        ReadCardCB = (CheckBox)findViewById(R.id.checkBox3);
        WriteCardCB = (CheckBox)findViewById(R.id.checkBox4);
        
    	// Must exist before the disconnect handler or a worker thread runs, since they call
    	// instance methods on it.
    	k720 = new K720_Serial();
    	
        //初始化按钮
        ConnectButon.setEnabled(true);
        DisConnectButon.setEnabled(false);
        StartSendCardButon.setEnabled(false);
        StartRetainCardButon.setEnabled(false);
        StopTestButon.setEnabled(false);
        
        ComSpinner = (Spinner)findViewById(R.id.spinner1);
        
        //查找可用串口
        m_SerialPortFinder = new SerialPortFinder();
        // Device paths reported by SerialPortFinder fill the spinner in the order returned.
        String[] enterValue = m_SerialPortFinder.getAllDevicesPath();
        List<String> AllDevice = new ArrayList<String>();
        for (int i=0; i<enterValue.length; i++)
        {
        	AllDevice.add(enterValue[i]);
        }
        
        // The extra "USB" entry means the list is never empty, so the selection below always runs.
        AllDevice.add("USB");
        ArrayAdapter<String> aspnDevices = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, AllDevice);
        aspnDevices.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        ComSpinner.setAdapter(aspnDevices);
        if (AllDevice.size() > 0)
        {
        	// The dispenser's usual port is selected when this device has it.
        	ComSpinner.setSelection(Math.max(0, AllDevice.indexOf("/dev/s3c2410_serial3")));
        }
        
    	
    	// Opens the port, then finds the device address by trying each candidate; the button
    	// states change only when an address answers.
    	ConnectButon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try
				{
					// The context is handed over before the port is opened, so the library has it
					// for the open call that follows.
					K720_Serial.CopyContext(MainActivity.this);
					// A return of 0 means the port opened; any other value is reported as the port
					// being occupied, and a thrown exception as an invalid port name.
					int nRet = K720_Serial.K720_CommOpenWithBaud(ComSpinner.getSelectedItem().toString(), 9600);
					if (nRet==0)
					{
						//逐个尝试Mac地址，找到设备应答的地址
						for (byte i=0;i<0x10;i++)
						{
							nRet = K720_Serial.K720_AutoTestMac(i, RecordInfo);
							if (nRet==0)
							{
								MacAddr = i;
								break;
							}
						}
						// After the loop nRet holds the last result, so it is nonzero only when
						// all 16 addresses failed.
						if (nRet!=0)
						{
							ShowLog("设备连接异常，请确认电源线和通讯线连接良好或串口名称是否对应通讯线连接...");
						}
						else
						{
							// On success every test button, including Stop, becomes available.
							ShowLog("设备连接成功，Mac地址为："+MacAddr);
							ConnectButon.setEnabled(false);
							DisConnectButon.setEnabled(true);
							StartSendCardButon.setEnabled(true);
							StartRetainCardButon.setEnabled(true);
							StopTestButon.setEnabled(true);
						}
					}
					else
					{
						ShowLog("设备打开串口异常，请确认输入的串口名称是否被占用...");
					}
				}
				catch(Exception e)
				{
					ShowLog("设备打开串口异常，请确认输入的串口名称是否合法...");
				}
			}
		});
    	
    	
    	DisConnectButon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try
				{
					// A return of 0 re-enables Connect; the test buttons keep whatever state they
					// had.
					int nRet = k720.K720_CommClose();
					if (nRet==0)
					{
						ShowLog("设备断开成功...");
						ConnectButon.setEnabled(true);
						DisConnectButon.setEnabled(false);
					}
					else
					{
						ShowLog("设备断开失败...");
					}
				}
				catch(Exception e)
				{
					ShowLog("设备断开异常...");
				}
			}
		});
    	
    	
    	StartSendCardButon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The flag is set before the thread starts so that its first while check passes;
				// disabling both start buttons keeps a second worker from being launched.
				ExcuteSendCardFlag = true;
				StartSendCardButon.setEnabled(false);
				StartRetainCardButon.setEnabled(false);
				StopTestButon.setEnabled(true);
				new SendCardThread().start();
			}
		});
    	
    	
    	StartRetainCardButon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Same pattern as the send button: the flag is raised first, then a fresh
				// RetainCardThread polls it.
				ExcuteRetainCardFlag = true;
				StartSendCardButon.setEnabled(false);
				StartRetainCardButon.setEnabled(false);
				StopTestButon.setEnabled(true);
				new RetainCardThread().start();
			}
		});
    	
    	
    	StopTestButon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing the flags does not interrupt a step in progress; each worker finishes
				// its current device call or sleep and exits at its next flag check, and only then
				// enables the start buttons again.
				ExcuteSendCardFlag = false;
				ExcuteRetainCardFlag = false;
				StopTestButon.setEnabled(false);
			}
		});
    	
    }
    
    
    /**
     * 显示日志消息函数
     * @param MessageLog 日志消息
     */
	public void ShowLog(String MessageLog)
	{
		// The timestamp prefix comes from the clock at append time, not from when the worker
		// posted the message.
		DateFormat dateFormat = new SimpleDateFormat("[dd-MM-yyyy HH:mm:ss]: ");
		Date date = new Date();
		// The whole text is rebuilt on each call, so the view holds every line logged since
		// onCreate; setMaxLines limits only what is visible.
		String oldMsg = LogMessage.getText().toString();
		LogMessage.setText(oldMsg + "\n"+dateFormat.format(date)+MessageLog);
		// Scrolls so the last MAX_LINES lines show; for example, with 20 lines of 30 px height the
		// view scrolls to y = (20 - 18) * 30 = 60.
		if (LogMessage.getLineCount()>MAX_LINES)
		{
			LogMessage.scrollTo(0, (LogMessage.getLineCount()-MAX_LINES)*LogMessage.getLineHeight());
		}
	}
	
    /**
     * 测试线程结束时恢复按钮，在UI线程执行
     */
	public void ResetTestButtons()
	{
		runOnUiThread(new Runnable() {
			public void run() {
				StartSendCardButon.setEnabled(true);
				StartRetainCardButon.setEnabled(true);
				StopTestButon.setEnabled(false);
			}
		});
	}
	

	/**
	 * Created by a field initializer during Activity construction on the main thread, so the
	 * no-argument Handler binds to the main Looper and handleMessage can update views.
	 */
	public Handler hand = new Handler() //消息提醒Handler
	{
	    public void handleMessage(Message msg) {
        	// The cast assumes obj is a String; every message the worker threads send sets obj
        	// that way.
        	String MessageLog = (String)msg.obj;
            switch (msg.what) {
            case MESSAGE_SHOW: //标准日志显示
            	ShowLog(MessageLog);
                break;
            }
            super.handleMessage(msg);
        }
	};
	

    @Override
    protected void onDestroy() {
    	// The tests and the port end with the screen; a new screen connects again.
    	ExcuteSendCardFlag = false;
    	ExcuteRetainCardFlag = false;
    	K720_Serial.K720_CommClose();
        super.onDestroy();
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
    
    /**
     * 字节数组转字符串
     * @param buf 字节数组
     * @param len 长度
     * @return 字符串
     */
	public String ByteArrayToString(byte[] buf, int len)
	{
		// Builds an uppercase hex string, two digits per byte, for the first len bytes; for
		// example, {0x0A, 0xFF} with len 2 gives "0AFF".
		String Str="";
		for (int i=0;i<len;i++)
		{
			// Masking with 0xff stops sign extension, so byte -1 becomes 255 and prints as "ff"
			// instead of "ffffffff".
			String HexInt = Integer.toHexString(0xff&buf[i]);
			// Single-digit values get a leading zero so every byte takes exactly two characters.
			if (1==HexInt.length())
			{
				HexInt = "0"+HexInt;
			}
			Str += HexInt.toUpperCase();
		}
		return Str;
	}
	
	/**
	 * 发卡线程
	 */
    public class SendCardThread extends Thread
    {
		/**
		 * Each pass polls the sensor state and picks one action from the card-position bits of
		 * StateInfo[3]. It resets when a card is already in the read position, waits when a card
		 * sits at the front or the box is empty, issues a card and runs the checked steps, or
		 * ejects a card found elsewhere. A failed step triggers a recycle command and a new pass,
		 * and a failed recycle ends the thread.
		 */
		@Override
		public void run() {
			// Filled by K720_SensorQuery; index 0 to 3 hold machine, action, box and card state as
			// character codes, as the switch cases below show.
			byte[] StateInfo = new byte[20];
			byte[] ReadData = new byte[16];
			int nRet,i,TimeOut;
			byte[] CardID = new byte[10];
			// Reused for every command; only the first 2 or 3 bytes are sent, as given by the
			// length argument.
			byte[] SendBuf = new byte[3];
			long StartTime = 0;
			long SendCardTime = 0;
			long DetectCardTime = 0;
			long GetCardIdTime = 0;
			long LoadKeyTime = 0;
			long ReadBlockTime = 0;
			long WriteBlockTime = 0;
			long EjectCardTime = 0;
			int FailCount = 0;
			String StateMsg = "";
			
			String[] RecordInfo = new String[2];
			
			// Each send uses a new Message, because a Message that has been queued belongs to the
			// Handler and must not be changed or sent again.
			Message message = new Message();
			message.what = MESSAGE_SHOW;
	    	message.obj = "开始启动发卡流程";
	    	System.out.println("开始启动发卡流程");
			hand.sendMessage(message);
			
			while (ExcuteSendCardFlag)
			{
				try
				{
					// This 800 ms pause paces every pass, including passes that end in continue,
					// so a failing query is retried at most about once a second.
					Thread.sleep(800);
				}
				catch(Exception e)
				{
				}
				
				nRet = k720.K720_SensorQuery(MacAddr, StateInfo, RecordInfo);
				if (0 != nRet)
				{
					System.out.println("状态查询异常...");
					message = new Message();
					message.what = MESSAGE_SHOW;
			    	message.obj = "状态查询异常...";
					hand.sendMessage(message);
					continue;
				}
				
				// Branch order matters: a read-position state such as '3' (0x33) also has bit 0x01
				// set, so testing 0x03 first keeps it from being treated as a card at the front.
				if (0x03==(StateInfo[3]&0x03))
				{
					// The two-byte command whose failure is logged as a device reset error; a
					// failure ends the loop with the normal end message.
					SendBuf[0] = 0x52;
					SendBuf[1] = 0x53;
					nRet = k720.K720_SendCmd(MacAddr, SendBuf, 2, RecordInfo);
					if (0 != nRet)
					{
						System.out.println("设备复位异常,退出发卡流程...");
						message = new Message();
						message.what = MESSAGE_SHOW;
				    	message.obj = "设备复位异常,退出发卡流程...";
						hand.sendMessage(message);
						break;
					}
					else
					{
						try
						{
							// After a 1 s wait the state is re-queried, and the pass ends there;
							// the card is issued only on a later pass that sees the channel idle.
							Thread.sleep(1000);
						}
						catch(Exception e)
						{
						}
						
						nRet = k720.K720_SensorQuery(MacAddr, StateInfo, RecordInfo);
						if (0 != nRet)
						{
							System.out.println("状态查询异常...");
							message = new Message();
							message.what = MESSAGE_SHOW;
					    	message.obj = "状态查询异常...";
							hand.sendMessage(message);
						}
					}
				}
				else if (0x01==(StateInfo[3]&0x01))
				{
					System.out.println("前端有卡，请及时取走卡片");
					message = new Message();
					message.what = MESSAGE_SHOW;
			    	message.obj = "前端有卡，请及时取走卡片";
					hand.sendMessage(message);
					continue;
				}
				else if (0x08==(StateInfo[3]&0x08))
				{
					System.out.println("卡箱无卡，请及时添加卡片...");
					message = new Message();
					message.what = MESSAGE_SHOW;
			    	message.obj = "卡箱无卡，请及时添加卡片...";
					hand.sendMessage(message);
					continue;
				}
				else if (0x00==(StateInfo[3]&0x03))
				{
					System.out.println("开始发卡到读卡位置");
					message = new Message();
					message.what = MESSAGE_SHOW;
			    	message.obj = "开始发卡到读卡位置";
					hand.sendMessage(message);
					
					StartTime = System.currentTimeMillis();
					// A three-byte command, logged as issuing a card to the read position; when it
					// fails, the pass restarts without recycling anything.
					SendBuf[0] = 0x46;
					SendBuf[1] = 0x43;
					SendBuf[2] = 0x37;
					nRet = k720.K720_SendCmd(MacAddr, SendBuf, 3, RecordInfo);
					if (0 != nRet)
					{
						System.out.println("设备发卡到读卡位置异常，尝试第"+FailCount+"次发卡...");
						message = new Message();
						message.what = MESSAGE_SHOW;
				    	message.obj = "设备发卡到读卡位置异常，尝试第"+FailCount+"次发卡...";
						hand.sendMessage(message);
						continue;
					}// if (0 != nRet)
					FailCount++;
					
					// Waits up to 30 polls of 500 ms, about 15 s, for the card to reach the read
					// position. A failed query uses up one poll, and a stop request returns at
					// once.
					for (TimeOut=0;TimeOut<30;TimeOut++)
					{
						if (!ExcuteSendCardFlag)
						{
							System.out.println("停止测试，退出发卡流程...");
							message = new Message();
							message.what = MESSAGE_SHOW;
					    	message.obj = "停止测试，退出发卡流程...";
							hand.sendMessage(message);
							ResetTestButtons();
							return;
						}
						
						try
						{
							Thread.sleep(500);
						}
						catch(InterruptedException e)
						{
							e.printStackTrace();
						}
						nRet = k720.K720_SensorQuery(MacAddr, StateInfo, RecordInfo);
						if (0 != nRet)
						{
							System.out.println("状态查询异常...");
							message = new Message();
							message.what = MESSAGE_SHOW;
					    	message.obj = "状态查询异常...";
							hand.sendMessage(message);
							continue;
						}

						// Both low bits set means the card reached the read position, which ends
						// the wait early.
						if (0x03==(StateInfo[3]&0x03))
						{
							break;
						}
						
						// Rebuilt on each poll from the four state characters; it goes only to the
						// console, not to the on-screen log.
						StateMsg = "";
						//判断设备当前状态
						switch (StateInfo[0])
						{
						case '0':
							StateMsg = StateMsg + "机器状态：空闲"+"\r\n";
							break;
						case '1':
							StateMsg = StateMsg + "机器状态：卡箱预满"+"\r\n";
							break;
						case '2':
							StateMsg = StateMsg + "机器状态：准备卡失败，请点击“复位”"+"\r\n";
							break;
						case '4':
							StateMsg = StateMsg + "机器状态：命令不能执行，请点击“复位”"+"\r\n";
							break;
						case '8':
							StateMsg = StateMsg + "机器状态：回收箱卡满"+"\r\n";
							break;
						case '9':
							StateMsg = StateMsg + "机器状态：回收箱卡满/卡箱预满"+"\r\n";
							break;
						}
						
						
						switch (StateInfo[1])
						{
						case '0':
							StateMsg = StateMsg + "动作状态：空闲"+"\r\n";
							break;
						case '1':
							StateMsg = StateMsg + "动作状态：收卡出错，请点击“复位”"+"\r\n";
							break;
						case '2':
							StateMsg = StateMsg + "动作状态：发卡出错，请点击“复位”"+"\r\n";
							break;
						case '4':
							StateMsg = StateMsg + "动作状态：正在收卡"+"\r\n";
							break;
						case '8':
							StateMsg = StateMsg + "动作状态：正在发卡"+"\r\n";
							break;
						}
						
						
						//判断卡箱状态
						switch (StateInfo[2])
						{
						case '0':
							StateMsg = StateMsg + "卡箱状态：卡箱为非预空状态"+"\r\n";
							break;
						case '1':
							StateMsg = StateMsg + "卡箱状态：卡箱预空"+"\r\n";
							break;
						case '2':
							StateMsg = StateMsg + "卡箱状态：卡堵塞"+"\r\n";
							break;
						case '4':
							StateMsg = StateMsg + "卡箱状态：重叠卡"+"\r\n";
							break;
						case '8':
							StateMsg = StateMsg + "卡箱状态：发卡箱已满，无法再回收到发卡箱/卡箱预空"+"\r\n";
							break;
						case '9':
							StateMsg = StateMsg + "卡箱状态：发卡箱已满，无法再回收到发卡箱"+"\r\n";
							break;
						}
						//判断卡片状态
						switch (StateInfo[3])
						{
						case '0':
							StateMsg = StateMsg + "卡箱状态：空闲"+"\r\n";
							break;
						case '1':
							StateMsg = StateMsg + "卡箱状态：卡在传感器1位置(取卡位置)"+"\r\n";
							break;
						case '2':
							StateMsg = StateMsg + "卡箱状态：卡在传感器2位置"+"\r\n";
							break;
						case '3':
							StateMsg = StateMsg + "卡箱状态：卡在传感器1-2位置(读卡位置)"+"\r\n";
							break;
						case '4':
							StateMsg = StateMsg + "卡片状态：卡在传感器3位置"+"\r\n";
							break;
						case '5':
							StateMsg = StateMsg + "卡片状态：卡在传感器取卡位置"+"\r\n";
							break;
						case '6':
							StateMsg = StateMsg + "卡片状态：卡在传感器2-3的位置"+"\r\n";
							break;
						case '7':
							StateMsg = StateMsg + "卡片状态：卡在传感器1-2-3的位置"+"\r\n";
							break;
						case '8':
							StateMsg = StateMsg + "卡片状态：卡箱已空"+"\r\n";
							break;
						case '9':
							StateMsg = StateMsg + "卡片状态：只有一张卡在传感器1位置"+"\r\n";
							break;
						case ';':
							StateMsg = StateMsg + "卡片状态：只有一张卡在传感器1-2位置"+"\r\n";
							break;
						case '>':
							StateMsg = StateMsg + "卡片状态：只有一张卡在传感器2-3位置"+"\r\n";
							break;
						}
						System.out.println(StateMsg);
					}
					// Still not in the read position after the wait: the pass is abandoned and the
					// next pass re-examines the card state.
					if (0x03!=(StateInfo[3]&0x03))
					{
						System.out.println("设备发卡到读卡位置异常，尝试第"+FailCount+"次发卡...");
						message = new Message();
						message.what = MESSAGE_SHOW;
				    	message.obj = "设备发卡到读卡位置异常，尝试第"+FailCount+"次发卡...";
						hand.sendMessage(message);
						continue;
					}
					FailCount = 0;
					// StartTime was taken just before the issue command, so SendCardTime covers
					// the command plus the polling wait.
					SendCardTime = System.currentTimeMillis()-StartTime;
					message = new Message();
					message.what = MESSAGE_SHOW;
			    	message.obj = "发卡到读卡位置成功";
					hand.sendMessage(message);
					System.out.println("发卡到读卡位置成功");
					
					//发卡成功到读卡位置
					try
					{
						// A 300 ms pause between the card arriving and the first card operation.
						Thread.sleep(300);
					}
					catch(Exception e)
					{
					}
					
					// Each optional step reads its checkbox at the time it runs, so toggling boxes
					// during a test changes later passes. A skipped step records 0 ms.
					if (DetectCardCB.isChecked()==true)
					{
						System.out.println("开始寻卡操作");
						message = new Message();
						message.what = MESSAGE_SHOW;
				    	message.obj = "开始寻卡操作";
						hand.sendMessage(message);
						StartTime = System.currentTimeMillis();
						// Up to three detect attempts with no delay between them; the first
						// success breaks out.
						for (i=0;i<3;i++)
						{
							nRet = k720.K720_S50DetectCard(MacAddr, RecordInfo);
							if (0 != nRet)
							{
								continue;
							}
							else
							{
								System.out.println("寻卡成功");
								message = new Message();
								message.what = MESSAGE_SHOW;
						    	message.obj = "寻卡成功";
								hand.sendMessage(message);
								break;
							}
						}//for (i=0;i<3;i++)
						
						// nRet is the last attempt's result, so it is nonzero only when all three
						// attempts failed.
						if (0 != nRet)
						{
							System.out.println("寻卡失败，卡片回收...");
							message = new Message();
							message.what = MESSAGE_SHOW;
					    	message.obj = "寻卡失败，卡片回收...";
							hand.sendMessage(message);
							// Two-byte command logged as card recycling; it is the common recovery
							// path for every failed card step.
							SendBuf[0] = 0x43;
							SendBuf[1] = 0x50;
							nRet = k720.K720_SendCmd(MacAddr, SendBuf, 2, RecordInfo);
							if (0 != nRet)
							{
								System.out.println("卡片回收失败，退出发卡流程...");
								message = new Message();
								message.what = MESSAGE_SHOW;
						    	message.obj = "卡片回收失败，退出发卡流程...";
								hand.sendMessage(message);
								ResetTestButtons();
								// Ending the thread here also resets the start and stop buttons,
								// and it skips the end-of-loop message.
								return;
							}
							else
							{
								//等待卡片回收
								try
								{
									// The 2.5 s wait gives the recycle time to finish before
									// continue starts the next pass.
									Thread.sleep(2500);
								}
								catch(Exception e)
								{
								}
								
								continue;
							}
						}//if (0 != nRet)
						DetectCardTime =  System.currentTimeMillis()-StartTime;
					}//if (DetectCardCB.isChecked()==true)
					else
					{
						DetectCardTime = 0;
					}
					
					//开始获取序列号
					if (GetCardIdCB.isChecked()==true)
					{
						System.out.println("开始获取卡片序列号");
						message = new Message();
						message.what = MESSAGE_SHOW;
				    	message.obj = "开始获取卡片序列号";
						hand.sendMessage(message);
						StartTime = System.currentTimeMillis();
						// CardID has room for 10 bytes, but only the first 4 are printed.
						nRet = k720.K720_S70GetCardID(MacAddr, CardID, RecordInfo);
						if (0 != nRet)
						{
							System.out.println("获取卡片序列号失败，卡片回收...");
							message = new Message();
							message.what = MESSAGE_SHOW;
					    	message.obj = "获取卡片序列号失败，卡片回收...";
							hand.sendMessage(message);
							SendBuf[0] = 0x43;
							SendBuf[1] = 0x50;
							nRet = k720.K720_SendCmd(MacAddr, SendBuf, 2, RecordInfo);
							if (0 != nRet)
							{
								System.out.println("卡片回收失败，退出发卡流程...");
								message = new Message();
								message.what = MESSAGE_SHOW;
						    	message.obj = "卡片回收失败，退出发卡流程...";
								hand.sendMessage(message);
								ResetTestButtons();
								return;
							}
							else
							{
								//等待卡片回收
								try
								{
									Thread.sleep(2500);
								}
								catch(Exception e)
								{
								}
								
								continue;
							}
						}//if (0 != nRet)
						
						System.out.println("序列号为："+ByteArrayToString(CardID,4));
						
						message = new Message();
						message.what = MESSAGE_SHOW;
				    	message.obj = "序列号为："+ByteArrayToString(CardID,4);
						hand.sendMessage(message);
						
						GetCardIdTime = System.currentTimeMillis()-StartTime;
					}//if (GetCardIdCB.isChecked()==true)
					else
					{
						GetCardIdTime = 0;
					}
					
					//开始秘钥验证
					if ((ReadCardCB.isChecked()==true) || (WriteCardCB.isChecked()==true))
					{
						System.out.println("开始秘钥验证");
						message = new Message();
						message.what = MESSAGE_SHOW;
				    	message.obj = "开始秘钥验证";
						hand.sendMessage(message);
						StartTime = System.currentTimeMillis();
						// A key load runs whenever either read or write is checked, since both
						// block operations below follow it.
						nRet = k720.K720_S70LoadSecKey(MacAddr, SectorAddr, (byte)0x30, PassWord, RecordInfo);
						if (0 != nRet)
						{
							System.out.println("秘钥验证失败，卡片回收...");
							message = new Message();
							message.what = MESSAGE_SHOW;
					    	message.obj = "秘钥验证失败，卡片回收...";
							hand.sendMessage(message);
							SendBuf[0] = 0x43;
							SendBuf[1] = 0x50;
							nRet = k720.K720_SendCmd(MacAddr, SendBuf, 2, RecordInfo);
							if (0 != nRet)
							{
								System.out.println("卡片回收失败，退出发卡流程...");
								message = new Message();
								message.what = MESSAGE_SHOW;
						    	message.obj = "卡片回收失败，退出发卡流程...";
								hand.sendMessage(message);
								ResetTestButtons();
								return;
							}
							else
							{
								//等待卡片回收
								try
								{
									Thread.sleep(2500);
								}
								catch(Exception e)
								{
								}
								
								continue;
							}
						}
						LoadKeyTime = System.currentTimeMillis()-StartTime;
					}//if ((ReadCardCB.isChecked()==true) || (WriteCardCB.isChecked()==true))
					else
					{
						LoadKeyTime = 0;
					}
					
					//开始写入数据
					if (WriteCardCB.isChecked()==true)
					{
						System.out.println("开始写入数据");
						message = new Message();
						message.what = MESSAGE_SHOW;
				    	message.obj = "开始写入数据";
						hand.sendMessage(message);
						StartTime = System.currentTimeMillis();
						// Write runs before read, so with both boxes checked the read shows the
						// data just written.
						nRet = k720.K720_S70WriteBlock(MacAddr, SectorAddr, BlockAddr, WriteData, RecordInfo);
						if (0 != nRet)
						{
							System.out.println("数据写入失败，卡片回收...");
							message = new Message();
							message.what = MESSAGE_SHOW;
					    	message.obj = "数据写入失败，卡片回收...";
							hand.sendMessage(message);
							SendBuf[0] = 0x43;
							SendBuf[1] = 0x50;
							nRet = k720.K720_SendCmd(MacAddr, SendBuf, 2, RecordInfo);
							if (0 != nRet)
							{
								System.out.println("卡片回收失败，退出发卡流程...");
								message = new Message();
								message.what = MESSAGE_SHOW;
						    	message.obj = "卡片回收失败，退出发卡流程...";
								hand.sendMessage(message);
								ResetTestButtons();
								return;
							}
							else
							{
								//等待卡片回收
								try
								{
									Thread.sleep(2500);
								}
								catch(Exception e)
								{
								}
								
								continue;
							}
						}
						WriteBlockTime =System.currentTimeMillis()-StartTime;
					}//if (WriteCardCB.isChecked()==true)
					else
					{
						WriteBlockTime = 0;
					}
					
					//开始读出数据
					if (ReadCardCB.isChecked()==true)
					{
						System.out.println("开始读出数据");
						message = new Message();
						message.what = MESSAGE_SHOW;
				    	message.obj = "开始读出数据";
						hand.sendMessage(message);
						StartTime = System.currentTimeMillis();
						// Reads the same sector and block written above into the 16-byte ReadData.
						nRet = k720.K720_S70ReadBlock(MacAddr, SectorAddr, BlockAddr, ReadData, RecordInfo);
						if (0 != nRet)
						{
							System.out.println("数据读出失败，卡片回收...");
							message = new Message();
							message.what = MESSAGE_SHOW;
					    	message.obj = "数据读出失败，卡片回收...";
							hand.sendMessage(message);
							SendBuf[0] = 0x43;
							SendBuf[1] = 0x50;
							nRet = k720.K720_SendCmd(MacAddr, SendBuf, 2, RecordInfo);
							if (0 != nRet)
							{
								System.out.println("卡片回收失败，退出发卡流程...");
								message = new Message();
								message.what = MESSAGE_SHOW;
						    	message.obj = "卡片回收失败，退出发卡流程...";
								hand.sendMessage(message);
								ResetTestButtons();
								return;
							}
							else
							{
								//等待卡片回收
								try
								{
									Thread.sleep(2500);
								}
								catch(Exception e)
								{
								}
								
								continue;
							}
						}
						
						System.out.println("读出数据为："+ByteArrayToString(ReadData,16));
						
						message = new Message();
						message.what = MESSAGE_SHOW;
				    	message.obj = "读出数据为："+ByteArrayToString(ReadData,16);
						hand.sendMessage(message);
						
						ReadBlockTime =System.currentTimeMillis()-StartTime;
					}//if (ReadCardCB.isChecked()==true)
					else
					{
						ReadBlockTime = 0;
					}
					
					System.out.println("开始弹卡");
					message = new Message();
					message.what = MESSAGE_SHOW;
			    	message.obj = "开始弹卡";
					hand.sendMessage(message);
					StartTime = System.currentTimeMillis();
					// Three-byte command logged as ejecting the card; on success the next pass
					// sees a card at the front and waits for it to be taken.
					SendBuf[0] = 0x46;
					SendBuf[1] = 0x43;
					SendBuf[2] = 0x30;
					nRet = k720.K720_SendCmd(MacAddr, SendBuf, 3, RecordInfo);
					if (0 != nRet)
					{
						System.out.println("弹卡失败，卡片回收...");
						message = new Message();
						message.what = MESSAGE_SHOW;
				    	message.obj = "弹卡失败，卡片回收...";
						hand.sendMessage(message);
						SendBuf[0] = 0x43;
						SendBuf[1] = 0x50;
						nRet = k720.K720_SendCmd(MacAddr, SendBuf, 2, RecordInfo);
						if (0 != nRet)
						{
							System.out.println("卡片回收失败，退出发卡流程...");
							message = new Message();
							message.what = MESSAGE_SHOW;
					    	message.obj = "卡片回收失败，退出发卡流程...";
							hand.sendMessage(message);
							ResetTestButtons();
							return;
						}
						else
						{
							//等待卡片回收
							try
							{
								Thread.sleep(2500);
							}
							catch(Exception e)
							{
							}
							
							continue;
						}
					}
					EjectCardTime =System.currentTimeMillis()-StartTime;
					
					// Assembles per-step durations in milliseconds; any unchecked step contributes
					// 0.
					String RecordMsg = "发卡耗时："+SendCardTime+"\r\n";
					RecordMsg += "寻卡耗时："+DetectCardTime+"\r\n";
					RecordMsg += "读序列号耗时："+GetCardIdTime+"\r\n";
					RecordMsg += "秘钥验证耗时："+LoadKeyTime+"\r\n";
					RecordMsg += "读数据耗时："+ReadBlockTime+"\r\n";
					RecordMsg += "写数据耗时："+WriteBlockTime+"\r\n";
					RecordMsg += "弹卡耗时："+EjectCardTime+"\r\n";
					RecordMsg += "整个发卡流程耗时："+(SendCardTime+DetectCardTime+GetCardIdTime+LoadKeyTime+ReadBlockTime+WriteBlockTime+EjectCardTime)+"\r\n";
					System.out.println(RecordMsg);
					message = new Message();
					message.what = MESSAGE_SHOW;
			    	message.obj = RecordMsg;
					hand.sendMessage(message);
				}
				else
				{
					//卡只在传感器2位置，先弹卡
					SendBuf[0] = 0x46;
					SendBuf[1] = 0x43;
					SendBuf[2] = 0x30;
					nRet = k720.K720_SendCmd(MacAddr, SendBuf, 3, RecordInfo);
					if (0 != nRet)
					{
						System.out.println("弹卡失败，卡片回收...");
						message = new Message();
						message.what = MESSAGE_SHOW;
				    	message.obj = "弹卡失败，卡片回收...";
						hand.sendMessage(message);
						SendBuf[0] = 0x43;
						SendBuf[1] = 0x50;
						nRet = k720.K720_SendCmd(MacAddr, SendBuf, 2, RecordInfo);
						if (0 != nRet)
						{
							System.out.println("卡片回收失败，退出发卡流程...");
							message = new Message();
							message.what = MESSAGE_SHOW;
					    	message.obj = "卡片回收失败，退出发卡流程...";
							hand.sendMessage(message);
							ResetTestButtons();
							return;
						}
					}
					// This 2.5 s pause runs after a successful eject and after a successful
					// recycle alike, before the next pass.
					try
					{
						Thread.sleep(2500);
					}
					catch(Exception e)
					{
					}
				}
			}//while (ExcuteSendCardFlag)
			
			ResetTestButtons();
			// Sent when the flag is cleared or the reset command fails; returns from inside the
			// loop skip it.
			System.out.println("发卡流程已结束");
			message = new Message();
			message.what = MESSAGE_SHOW;
	    	message.obj = "发卡流程已结束";
	    	hand.sendMessage(message);
		}
    }
    
    
    /**
     * 收卡线程
     */
    public class RetainCardThread extends Thread
    {
		/**
		 * Each pass polls the sensor state. It stops when StateInfo[2] reports a full box and
		 * sends an intake command while no card is at the read position. Once a card arrives
		 * there, it runs the same optional checked steps as the send loop, then a retain command.
		 * A failed step recycles the card and starts a new pass, and a failed recycle ends the
		 * thread.
		 */
		@Override
		public void run() {
			byte[] StateInfo = new byte[20];
			byte[] ReadData = new byte[16];
			int nRet,i;
			byte[] CardID = new byte[10];
			byte[] SendBuf = new byte[3];
			long StartTime = 0;
			long SendCardTime = 0;
			long DetectCardTime = 0;
			long GetCardIdTime = 0;
			long LoadKeyTime = 0;
			long ReadBlockTime = 0;
			long WriteBlockTime = 0;
			long EjectCardTime = 0;
			// Makes the intake command go out once per card: set when the command is sent, cleared
			// when a card reaches the read position.
			boolean EnterCardFlag = false;
			
			String[] RecordInfo = new String[2];
			
			Message message = new Message();
			message.what = MESSAGE_SHOW;
	    	message.obj = "开始启动收卡流程";
	    	System.out.println("开始启动收卡流程");
			hand.sendMessage(message);
			
			while (ExcuteRetainCardFlag)
			{
				try
				{
					Thread.sleep(800);
				}
				catch(Exception e)
				{
				}
				
				nRet = k720.K720_SensorQuery(MacAddr, StateInfo, RecordInfo);
				if (0 != nRet)
				{
					System.out.println("状态查询异常...");
					message = new Message();
					message.what = MESSAGE_SHOW;
			    	message.obj = "状态查询异常...";
					hand.sendMessage(message);
					continue;
				}
				
				// '8' and '9' in the box-state byte correspond to the box-full texts in the send
				// loop's switch, and either one stops retaining.
				if ((StateInfo[2]=='8') || (StateInfo[2]=='9'))
				{
					//出错，发卡箱卡满
					
					message = new Message();
					message.what = MESSAGE_SHOW;
			    	message.obj = "发卡箱已满，停止回收卡片...";
					hand.sendMessage(message);
					break;
				}
				
				// Both low bits clear means no card is in the channel.
				if ((StateInfo[3] & 0x03)==0)
				{
					// The intake clock starts on empty polls too, for a card drawn in before any
					// poll sees it at the front.
					StartTime =  System.currentTimeMillis();
					// Once an intake is pending, later empty polls only ask the user to insert a
					// card and do not resend the command.
					if (EnterCardFlag == true)
					{
						System.out.println("请从前端插入卡片，做卡片回收处理...");
						message = new Message();
						message.what = MESSAGE_SHOW;
				    	message.obj = "请从前端插入卡片，做卡片回收处理...";
						hand.sendMessage(message);
						continue;
					}
					else
					{
						EnterCardFlag = true;
					}
					message = new Message();
					message.what = MESSAGE_SHOW;
			    	message.obj = "通道无卡，执行进卡操作";
					hand.sendMessage(message);
					// Three-byte command logged as card intake; its failure ends the loop.
					SendBuf[0] = 0x46;
					SendBuf[1] = 0x43;
					SendBuf[2] = 0x38;
					nRet = k720.K720_SendCmd(MacAddr, SendBuf, 3, RecordInfo);
					if (0 != nRet)
					{
						System.out.println("执行进卡异常,退出发卡流程...");
						message = new Message();
						message.what = MESSAGE_SHOW;
				    	message.obj = "执行进卡异常,退出发卡流程...";
						hand.sendMessage(message);
						break;
					}
				}
				else if (((StateInfo[3] & 0x01)==0x01) && ((StateInfo[3] & 0x02)==0x00))
				{
					// Set on every poll that sees an empty channel or a card only at the front, so
					// SendCardTime below runs from the last such poll to the poll that sees the
					// read position.
					StartTime =  System.currentTimeMillis();
					// With the intake already sent, the pass just waits for the card to move.
					if (EnterCardFlag == true)
					{
						continue;
					}
					else
					{
						EnterCardFlag = true;
					}
					message = new Message();
					message.what = MESSAGE_SHOW;
			    	message.obj = "前端有卡，执行进卡操作";
					hand.sendMessage(message);
					SendBuf[0] = 0x46;
					SendBuf[1] = 0x43;
					SendBuf[2] = 0x38;
					nRet = k720.K720_SendCmd(MacAddr, SendBuf, 3, RecordInfo);
					if (0 != nRet)
					{
						System.out.println("执行进卡异常,退出发卡流程...");
						message = new Message();
						message.what = MESSAGE_SHOW;
				    	message.obj = "执行进卡异常,退出发卡流程...";
						hand.sendMessage(message);
						break;
					}
				}
				else if (((StateInfo[3] & 0x01)==0x01) && ((StateInfo[3] & 0x02)==0x02))
				{
					// Card at the read position: the flag is cleared so the next empty channel
					// sends a new intake command.
					EnterCardFlag = false;
					
					//进卡操作成功
					SendCardTime = System.currentTimeMillis()-StartTime;
					
					//开始寻卡操作
					if (DetectCardCB.isChecked()==true)
					{
						System.out.println("开始寻卡操作");
						message = new Message();
						message.what = MESSAGE_SHOW;
				    	message.obj = "开始寻卡操作";
						hand.sendMessage(message);
						StartTime = System.currentTimeMillis();
						// The same three-attempt detect as in the send loop, followed by recycling
						// if all attempts fail.
						for (i=0;i<3;i++)
						{
							nRet = k720.K720_S50DetectCard(MacAddr, RecordInfo);
							if (0 != nRet)
							{
								continue;
							}
							else
							{
								System.out.println("寻卡成功");
								message = new Message();
								message.what = MESSAGE_SHOW;
						    	message.obj = "寻卡成功";
								hand.sendMessage(message);
								break;
							}
						}//for (i=0;i<3;i++)
						
						if (0 != nRet)
						{
							System.out.println("寻卡失败，卡片回收...");
							message = new Message();
							message.what = MESSAGE_SHOW;
					    	message.obj = "寻卡失败，卡片回收...";
							hand.sendMessage(message);
							SendBuf[0] = 0x43;
							SendBuf[1] = 0x50;
							nRet = k720.K720_SendCmd(MacAddr, SendBuf, 2, RecordInfo);
							if (0 != nRet)
							{
								System.out.println("卡片回收失败，退出发卡流程...");
								message = new Message();
								message.what = MESSAGE_SHOW;
						    	message.obj = "卡片回收失败，退出发卡流程...";
								hand.sendMessage(message);
								// A failed recycle ends the retain thread and restores the start
								// and stop buttons.
								ResetTestButtons();
								return;
							}
							else
							{
								//等待卡片回收
								try
								{
									Thread.sleep(2500);
								}
								catch(Exception e)
								{
								}
								
								continue;
							}
						}//if (0 != nRet)
						DetectCardTime =  System.currentTimeMillis()-StartTime;
					}//if (DetectCardCB.isChecked()==true)
					else
					{
						DetectCardTime = 0;
					}
					
					//开始获取序列号
					if (GetCardIdCB.isChecked()==true)
					{
						System.out.println("开始获取序列号");
						message = new Message();
						message.what = MESSAGE_SHOW;
				    	message.obj = "开始获取序列号";
						hand.sendMessage(message);
						StartTime = System.currentTimeMillis();
						// Only the first 4 of the 10 CardID bytes are logged.
						nRet = k720.K720_S70GetCardID(MacAddr, CardID, RecordInfo);
						if (0 != nRet)
						{
							System.out.println("获取序列号失败，卡片回收...");
							message = new Message();
							message.what = MESSAGE_SHOW;
					    	message.obj = "获取序列号失败，卡片回收...";
							hand.sendMessage(message);
							SendBuf[0] = 0x43;
							SendBuf[1] = 0x50;
							nRet = k720.K720_SendCmd(MacAddr, SendBuf, 2, RecordInfo);
							if (0 != nRet)
							{
								System.out.println("卡片回收失败，退出发卡流程...");
								message = new Message();
								message.what = MESSAGE_SHOW;
						    	message.obj = "卡片回收失败，退出发卡流程...";
								hand.sendMessage(message);
								ResetTestButtons();
								return;
							}
							else
							{
								//等待卡片回收
								try
								{
									Thread.sleep(2500);
								}
								catch(Exception e)
								{
								}
								
								continue;
							}
						}//if (0 != nRet)
						
						System.out.println("序列号为："+ByteArrayToString(CardID,4));
						
						message = new Message();
						message.what = MESSAGE_SHOW;
				    	message.obj = "序列号为："+ByteArrayToString(CardID,4);
						hand.sendMessage(message);
						
						GetCardIdTime = System.currentTimeMillis()-StartTime;
					}//if (GetCardIdCB.isChecked()==true)
					else
					{
						GetCardIdTime = 0;
					}
					
					//开始秘钥验证
					if ((ReadCardCB.isChecked()==true) || (WriteCardCB.isChecked()==true))
					{
						System.out.println("开始秘钥验证");
						message = new Message();
						message.what = MESSAGE_SHOW;
				    	message.obj = "开始秘钥验证";
						hand.sendMessage(message);
						StartTime = System.currentTimeMillis();
						// Key load, write and read run in the same order and against the same
						// block as in the send loop.
						nRet = k720.K720_S70LoadSecKey(MacAddr, SectorAddr, (byte)0x30, PassWord, RecordInfo);
						if (0 != nRet)
						{
							System.out.println("秘钥验证失败，卡片回收...");
							message = new Message();
							message.what = MESSAGE_SHOW;
					    	message.obj = "秘钥验证失败，卡片回收...";
							hand.sendMessage(message);
							SendBuf[0] = 0x43;
							SendBuf[1] = 0x50;
							nRet = k720.K720_SendCmd(MacAddr, SendBuf, 2, RecordInfo);
							if (0 != nRet)
							{
								System.out.println("卡片回收失败，退出发卡流程...");
								message = new Message();
								message.what = MESSAGE_SHOW;
						    	message.obj = "卡片回收失败，退出发卡流程...";
								hand.sendMessage(message);
								ResetTestButtons();
								return;
							}
							else
							{
								//等待卡片回收
								try
								{
									Thread.sleep(2500);
								}
								catch(Exception e)
								{
								}
								
								continue;
							}
						}
						LoadKeyTime = System.currentTimeMillis()-StartTime;
					}//if ((ReadCardCB.isChecked()==true) || (WriteCardCB.isChecked()==true))
					else
					{
						LoadKeyTime = 0;
					}
					
					//开始写入数据
					if (WriteCardCB.isChecked()==true)
					{
						System.out.println("开始写入数据");
						message = new Message();
						message.what = MESSAGE_SHOW;
				    	message.obj = "开始写入数据";
						hand.sendMessage(message);
						StartTime = System.currentTimeMillis();
						nRet = k720.K720_S70WriteBlock(MacAddr, SectorAddr, BlockAddr, WriteData, RecordInfo);
						if (0 != nRet)
						{
							System.out.println("数据写入失败，卡片回收...");
							message = new Message();
							message.what = MESSAGE_SHOW;
					    	message.obj = "数据写入失败，卡片回收...";
							hand.sendMessage(message);
							SendBuf[0] = 0x43;
							SendBuf[1] = 0x50;
							nRet = k720.K720_SendCmd(MacAddr, SendBuf, 2, RecordInfo);
							if (0 != nRet)
							{
								System.out.println("卡片回收失败，退出发卡流程...");
								message = new Message();
								message.what = MESSAGE_SHOW;
						    	message.obj = "卡片回收失败，退出发卡流程...";
								hand.sendMessage(message);
								ResetTestButtons();
								return;
							}
							else
							{
								//等待卡片回收
								try
								{
									Thread.sleep(2500);
								}
								catch(Exception e)
								{
								}
								
								continue;
							}
						}
						WriteBlockTime =System.currentTimeMillis()-StartTime;
					}//if (WriteCardCB.isChecked()==true)
					else
					{
						WriteBlockTime = 0;
					}
					
					//开始读出数据
					if (ReadCardCB.isChecked()==true)
					{
						System.out.println("开始读出数据");
						message = new Message();
						message.what = MESSAGE_SHOW;
				    	message.obj = "开始读出数据";
						hand.sendMessage(message);
						StartTime = System.currentTimeMillis();
						nRet = k720.K720_S70ReadBlock(MacAddr, SectorAddr, BlockAddr, ReadData, RecordInfo);
						if (0 != nRet)
						{
							System.out.println("数据读出失败，卡片回收...");
							message = new Message();
							message.what = MESSAGE_SHOW;
					    	message.obj = "数据读出失败，卡片回收...";
							hand.sendMessage(message);
							SendBuf[0] = 0x43;
							SendBuf[1] = 0x50;
							nRet = k720.K720_SendCmd(MacAddr, SendBuf, 2, RecordInfo);
							if (0 != nRet)
							{
								System.out.println("卡片回收失败，退出发卡流程...");
								message = new Message();
								message.what = MESSAGE_SHOW;
						    	message.obj = "卡片回收失败，退出发卡流程...";
								hand.sendMessage(message);
								ResetTestButtons();
								return;
							}
							else
							{
								//等待卡片回收
								try
								{
									Thread.sleep(2500);
								}
								catch(Exception e)
								{
								}
								
								continue;
							}
						}
						
						System.out.println("读出数据为："+ByteArrayToString(ReadData,16));
						
						message = new Message();
						message.what = MESSAGE_SHOW;
				    	message.obj = "读出数据为："+ByteArrayToString(ReadData,16);
						hand.sendMessage(message);
						
						ReadBlockTime =System.currentTimeMillis()-StartTime;
					}//if (ReadCardCB.isChecked()==true)
					else
					{
						ReadBlockTime = 0;
					}
					
					System.out.println("开始收卡");
					message = new Message();
					message.what = MESSAGE_SHOW;
			    	message.obj = "开始收卡";
					hand.sendMessage(message);
					StartTime = System.currentTimeMillis();
					// Two-byte command logged as retaining the card; when it fails, the card goes
					// through the recycle path instead.
					SendBuf[0] = 0x44;
					SendBuf[1] = 0x42;
					nRet = k720.K720_SendCmd(MacAddr, SendBuf, 2, RecordInfo);
					if (0 != nRet)
					{
						System.out.println("收卡失败，卡片回收...");
						message = new Message();
						message.what = MESSAGE_SHOW;
				    	message.obj = "收卡失败，卡片回收...";
						hand.sendMessage(message);
						SendBuf[0] = 0x43;
						SendBuf[1] = 0x50;
						nRet = k720.K720_SendCmd(MacAddr, SendBuf, 2, RecordInfo);
						if (0 != nRet)
						{
							System.out.println("卡片回收失败，退出发卡流程...");
							message = new Message();
							message.what = MESSAGE_SHOW;
					    	message.obj = "卡片回收失败，退出发卡流程...";
							hand.sendMessage(message);
							ResetTestButtons();
							return;
						}
						else
						{
							//等待卡片回收
							try
							{
								Thread.sleep(2500);
							}
							catch(Exception e)
							{
							}
							
							continue;
						}
					}
					// The time for the retain command alone, measured from just before it is sent.
					EjectCardTime =System.currentTimeMillis()-StartTime;
					
					String RecordMsg = "进卡耗时："+SendCardTime+"\r\n";
					RecordMsg += "寻卡耗时："+DetectCardTime+"\r\n";
					RecordMsg += "读序列号耗时："+GetCardIdTime+"\r\n";
					RecordMsg += "秘钥验证耗时："+LoadKeyTime+"\r\n";
					RecordMsg += "读数据耗时："+ReadBlockTime+"\r\n";
					RecordMsg += "写数据耗时："+WriteBlockTime+"\r\n";
					RecordMsg += "整个收卡流程耗时："+(SendCardTime+DetectCardTime+GetCardIdTime+LoadKeyTime+ReadBlockTime+WriteBlockTime+EjectCardTime)+"\r\n";
					try
					{
						// A 3 s pause before the report is posted; the next pass then waits its
						// usual 800 ms before polling again.
						Thread.sleep(3000);
					}
					catch(Exception e)
					{
					}
					System.out.println(RecordMsg);
					message = new Message();
					message.what = MESSAGE_SHOW;
			    	message.obj = RecordMsg;
					hand.sendMessage(message);
				}
				
			}//while (ExcuteRetainCardFlag)
			ResetTestButtons();
			// Sent when the flag is cleared, the box is full or an intake fails; returns from
			// inside the loop skip it.
			System.out.println("收卡流程已结束");
			message = new Message();
			message.what = MESSAGE_SHOW;
	    	message.obj = "收卡流程已结束";
	    	hand.sendMessage(message);
		}
    }
    
}
