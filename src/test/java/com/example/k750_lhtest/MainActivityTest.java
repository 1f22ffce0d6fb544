/*
 * Drives MainActivity under Robolectric while the tests set up and inspect K720_Serial's public
 * static machine state: address switch, power, card box, box capacity and front card. Each test
 * clicks views by id, then asserts on the log TextView's text and on which buttons are enabled.
 * Issuing and retaining run on worker threads, so those tests poll the log with waitFor and change
 * the machine state mid-run, as the person at the machine would. All of this state is static, so
 * freshMachine resets it before every test and stopWorkers ends the workers after it.
 */
package com.example.k750_lhtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import K720_Package.K720_Serial;
import K720_Package.K720_Serial.Card;
import android_ttceserialport_api.SerialPortFinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Key given to cards that the tests expect to pass the activity's key check;
	 * issuingRecyclesACardWithAnotherKey builds one with a different key so that the check fails.
	 */
	private static final byte[] BLANK_KEY = {(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF};
	private MainActivity activity;

	@Before
	public void freshMachine()
	{
		K720_Serial.AddressSwitch = 0;
		K720_Serial.PowerOn = true;
		K720_Serial.CardBox = new ArrayList<Card>();
		K720_Serial.BoxCapacity = 100;
		K720_Serial.FrontCard = null;
		// The reset button clears a card left at the read position and a pending intake.
		K720_Serial.K720_CommOpenWithBaud("/dev/ttyS0", 9600);
		// The reset goes to address 0 on a port opened just for it, so AddressSwitch and PowerOn
		// must be set first, or K720_SendCmd gets no answer and a leftover card stays; closing the
		// port again lets the activity's connect start from a closed port.
		K720_Serial.K720_SendCmd((byte)0, "RS".getBytes(), 2, null);
		K720_Serial.K720_CommClose();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void stopWorkers() throws InterruptedException
	{
		// Clearing both static run flags and then joining keeps a worker of this test from
		// touching the state that the next test's freshMachine resets.
		MainActivity.ExcuteSendCardFlag = false;
		MainActivity.ExcuteRetainCardFlag = false;
		joinWorkers();
	}

	private static void joinWorkers() throws InterruptedException
	{
		// Workers are found by their type among all live threads; each gets at most 10 seconds,
		// and one still running after that is left without failing the test.
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if (thread instanceof MainActivity.SendCardThread || thread instanceof MainActivity.RetainCardThread)
			{
				thread.join(10000);
			}
		}
	}

	private static Card card(int first, byte[] key)
	{
		// Only the first ID byte varies, so card(0x0A, ...) has ID 0A 02 03 04, which the log
		// prints as the serial number 0A020304.
		return new Card(new byte[]{(byte)first, 2, 3, 4}, key);
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
	}

	private boolean enabled(int id)
	{
		return activity.findViewById(id).isEnabled();
	}

	private String log()
	{
		return ((TextView)activity.findViewById(R.id.textView1)).getText().toString();
	}

	/** Runs the main looper, where the workers' lines arrive, until the log holds text. */
	private void waitFor(String text) throws InterruptedException
	{
		// 400 rounds with a 50 ms sleep each give the text about 20 seconds to appear before the
		// test fails and shows the whole log.
		for (int i=0; i<400; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (log().contains(text))
			{
				return;
			}
			Thread.sleep(50);
		}
		fail("no \"" + text + "\" in the log:" + log());
	}

	private void connect()
	{
		click(R.id.button1);
		assertTrue(log(), log().contains("设备连接成功"));
	}

	@Test
	public void opensWithPortsAndOnlyConnectEnabled()
	{
		Spinner ports = (Spinner)activity.findViewById(R.id.spinner1);
		List<String> entries = new ArrayList<String>();
		for (int i=0; i<ports.getCount(); i++)
		{
			entries.add((String)ports.getItemAtPosition(i));
		}
		List<String> expected = new ArrayList<String>(Arrays.asList(new SerialPortFinder().getAllDevicesPath()));
		expected.add("USB");
		assertEquals(expected, entries);
		assertTrue(enabled(R.id.button1));
		assertFalse(enabled(R.id.button2) || enabled(R.id.button3) || enabled(R.id.button4) || enabled(R.id.button5));
	}

	@Test
	public void connectFindsTheAddressAndEnablesTheTests()
	{
		K720_Serial.AddressSwitch = 5;
		click(R.id.button1);
		// (?s) lets .* span earlier log lines, and the pattern requires the last line to carry a
		// timestamp of the form [dd-dd-yyyy hh:mm:ss] and the address 5.
		assertTrue(log(), log().matches("(?s).*\\[\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d\\]: 设备连接成功，Mac地址为：5"));
		assertFalse(enabled(R.id.button1));
		assertTrue(enabled(R.id.button2) && enabled(R.id.button3) && enabled(R.id.button4) && enabled(R.id.button5));
	}

	@Test
	public void connectWithThePowerOffReportsIt()
	{
		K720_Serial.PowerOn = false;
		click(R.id.button1);
		assertTrue(log(), log().endsWith("设备连接异常，请确认电源线和通讯线连接良好或串口名称是否对应通讯线连接..."));
		assertTrue(enabled(R.id.button1));
		assertFalse(enabled(R.id.button2) || enabled(R.id.button3) || enabled(R.id.button4) || enabled(R.id.button5));
	}

	@Test
	public void disconnectClosesThePort()
	{
		connect();
		click(R.id.button2);
		assertTrue(log(), log().endsWith("设备断开成功..."));
		assertTrue(enabled(R.id.button1));
		assertFalse(enabled(R.id.button2));
		// The machine is still powered and set to address 0, so a nonzero reply there can only
		// mean the port is no longer open.
		assertNotEquals("the port is closed", 0, K720_Serial.K720_AutoTestMac((byte)0, null));
	}

	@Test
	public void issuingWritesReadsAndEjectsEachCard() throws InterruptedException
	{
		Card first = card(0x0A, BLANK_KEY);
		Card second = card(0x0B, BLANK_KEY);
		K720_Serial.CardBox.addAll(Arrays.asList(first, second));
		connect();
		for (int id : new int[]{R.id.checkBox1, R.id.checkBox2, R.id.checkBox3, R.id.checkBox4})
		{
			click(id);
		}
		click(R.id.button3);
		assertFalse("one test at a time", enabled(R.id.button4));
		waitFor("整个发卡流程耗时");
		assertTrue(log(), log().contains("序列号为：0A020304"));
		assertTrue(log(), log().contains("读出数据为：11111111111111111111111111111111"));
		assertSame(first, K720_Serial.FrontCard);
		assertArrayEquals(MainActivity.WriteData, first.Blocks[10][0]);

		// The first card is left at the front, and the second is expected to stay in the box until
		// the test clears FrontCard, as if someone took the first card away.
		waitFor("前端有卡，请及时取走卡片");
		assertTrue(K720_Serial.CardBox.contains(second));
		K720_Serial.FrontCard = null;
		waitFor("序列号为：0B020304");
		click(R.id.button5);
		assertFalse("the start waits for the worker to end", enabled(R.id.button3));
		waitFor("发卡流程已结束");
		assertTrue(enabled(R.id.button3) && enabled(R.id.button4));
		assertFalse(enabled(R.id.button5));
		assertSame(second, K720_Serial.FrontCard);
	}

	@Test
	public void issuingWaitsForTheFrontAndForAnEmptyBox() throws InterruptedException
	{
		Card left = card(0x0C, BLANK_KEY);
		// A card at the front makes the channel non-empty, so K720_SendCmd refuses FC7 until
		// FrontCard is cleared.
		K720_Serial.FrontCard = left;
		connect();
		click(R.id.button3);
		waitFor("前端有卡，请及时取走卡片");
		assertSame(left, K720_Serial.FrontCard);
		K720_Serial.FrontCard = null;
		waitFor("卡箱无卡，请及时添加卡片...");
		assertFalse(log(), log().contains("开始发卡到读卡位置"));
	}

	@Test
	public void issuingRecyclesACardWithAnotherKey() throws InterruptedException
	{
		// This key differs from BLANK_KEY, so K720_S70LoadSecKey refuses the card and the run is
		// expected to recycle it with CP into the recycle bin.
		Card locked = card(0x0D, new byte[]{1, 2, 3, 4, 5, 6});
		Card blank = card(0x0E, BLANK_KEY);
		K720_Serial.CardBox.addAll(Arrays.asList(locked, blank));
		connect();
		click(R.id.checkBox3);
		click(R.id.button3);
		waitFor("秘钥验证失败，卡片回收...");
		waitFor("整个发卡流程耗时");
		// The recycled card has left the channel and the box: the next card was issued and ejected.
		assertSame(blank, K720_Serial.FrontCard);
		assertFalse(K720_Serial.CardBox.contains(locked));
	}

	@Test
	public void issuingEndsWhenTheRecycleFails() throws InterruptedException
	{
		K720_Serial.CardBox.add(card(0x12, BLANK_KEY));
		connect();
		click(R.id.button3);
		waitFor("发卡到读卡位置成功");
		// The power fails while the card waits at the read position: eject and recycle go unanswered.
		K720_Serial.PowerOn = false;
		waitFor("卡片回收失败，退出发卡流程...");
		// Joining the worker and idling the looper once more lets the worker's last screen updates
		// land before the buttons are checked.
		joinWorkers();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(enabled(R.id.button3) && enabled(R.id.button4));
		assertFalse(enabled(R.id.button5));
	}

	@Test
	public void retainingDrawsInAFrontCardAndPutsItInTheBox() throws InterruptedException
	{
		Card returned = card(0x0F, BLANK_KEY);
		K720_Serial.FrontCard = returned;
		connect();
		click(R.id.checkBox3);
		click(R.id.checkBox4);
		click(R.id.button4);
		waitFor("进卡耗时：");
		assertTrue(log(), log().contains("前端有卡，执行进卡操作"));
		assertTrue(log(), log().contains("读出数据为：11111111111111111111111111111111"));
		assertTrue(log(), log().contains("开始收卡"));
		// DB appends to the box, so the returned card is expected as its last entry.
		assertSame(returned, K720_Serial.CardBox.get(K720_Serial.CardBox.size()-1));
		assertArrayEquals(MainActivity.WriteData, returned.Blocks[10][0]);
	}

	@Test
	public void retainingAnEmptyChannelAsksOnceForACard() throws InterruptedException
	{
		connect();
		click(R.id.button4);
		// With nothing at the front, FC8 only sets the pending intake; the card placed next is
		// drawn in by the following K720_SensorQuery.
		waitFor("请从前端插入卡片，做卡片回收处理...");
		Card returned = card(0x10, BLANK_KEY);
		K720_Serial.FrontCard = returned;
		waitFor("进卡耗时：");
		// split with limit -1 keeps a trailing empty part, so n occurrences give n+1 parts even
		// when the log ends with the phrase; one occurrence gives 2 parts, hence 1.
		assertEquals(log(), 1, log().split("通道无卡，执行进卡操作", -1).length-1);
		assertTrue(K720_Serial.CardBox.contains(returned));
	}

	@Test
	public void retainingStopsAtAFullBox() throws InterruptedException
	{
		// One card in a box of capacity 1 makes K720_SensorQuery report '9' in its third state
		// byte and makes K720_SendCmd refuse DB.
		K720_Serial.BoxCapacity = 1;
		K720_Serial.CardBox.add(card(0x11, BLANK_KEY));
		connect();
		click(R.id.button4);
		waitFor("收卡流程已结束");
		assertTrue(log(), log().contains("发卡箱已满，停止回收卡片..."));
		// The sleep gives the worker time to exit after logging its end, before the test checks
		// that no RetainCardThread is alive.
		Thread.sleep(200);
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			assertFalse(thread instanceof MainActivity.RetainCardThread);
		}
	}
}
