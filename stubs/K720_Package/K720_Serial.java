/*
 * Stand-in for the dispenser's serial library, written for this project: the library's calls that
 * MainActivity makes, driving one simulated card dispenser held in memory (shared/dispenser.md).
 * Every call returns 0 when it did its work and a nonzero code, changing nothing, when it did not.
 * The person at the machine sets the public static fields: address switch, power, the cards in
 * the box and its capacity, and the card at the front.
 */
package K720_Package;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class K720_Serial {

	/** 机器没有应答：串口未打开、电源关闭或地址不对 */
	private static final int NO_ANSWER = -1;
	/** 机器应答但无法执行命令 */
	private static final int REFUSED = 1;

	/** 一张M1卡：4字节序列号、6字节秘钥、按扇区和块寻址的16字节数据块 */
	public static class Card
	{
		public final byte[] ID;
		public final byte[] Key;
		public final byte[][][] Blocks = new byte[40][16][16];

		public Card(byte[] ID, byte[] Key)
		{
			this.ID = Arrays.copyOf(ID, 4);
			this.Key = Arrays.copyOf(Key, 6);
		}
	}

	public static byte AddressSwitch = 0;        //地址拨码开关
	public static boolean PowerOn = true;        //电源
	public static List<Card> CardBox = new ArrayList<Card>();  //发卡箱
	public static int BoxCapacity = 100;         //发卡箱容量
	public static volatile Card FrontCard = null; //前端（取卡位置）的卡

	private static Context AppContext = null;
	private static boolean PortOpen = false;
	private static Card ReaderCard = null;       //读卡位置的卡
	private static final List<Card> RecycleBin = new ArrayList<Card>();  //回收箱
	private static boolean IntakePending = false; //进卡命令等待前端插卡
	private static int OpenSector = -1;          //秘钥验证通过的扇区

	public static synchronized int CopyContext(Context context)
	{
		AppContext = context;
		return 0;
	}

	public static synchronized int K720_CommOpenWithBaud(String Port, int Baud)
	{
		if (Port == null || Port.isEmpty())
		{
			throw new IllegalArgumentException("串口名称为空");
		}
		PortOpen = true;
		return 0;
	}

	public static synchronized int K720_CommClose()
	{
		if (!PortOpen)
		{
			return NO_ANSWER;
		}
		PortOpen = false;
		return 0;
	}

	private static boolean Answers(byte MacAddr)
	{
		return PortOpen && PowerOn && MacAddr == AddressSwitch;
	}

	public static synchronized int K720_AutoTestMac(byte MacAddr, String[] RecordInfo)
	{
		return Answers(MacAddr) ? 0 : NO_ANSWER;
	}

	public static synchronized int K720_SensorQuery(byte MacAddr, byte[] StateInfo, String[] RecordInfo)
	{
		if (!Answers(MacAddr))
		{
			return NO_ANSWER;
		}
		Card Front = FrontCard;
		int CardState = ReaderCard != null ? 3 : (Front != null ? 1 : 0);
		if (CardBox.isEmpty())
		{
			CardState += 8;
		}
		StateInfo[0] = '0';
		StateInfo[1] = '0';
		StateInfo[2] = (byte)(CardBox.size() >= BoxCapacity ? '9' : '0');
		StateInfo[3] = (byte)('0' + CardState);
		// 等待进卡时，本次查询看到前端有卡后把卡吸入读卡位置
		if (IntakePending && Front != null && ReaderCard == null)
		{
			MoveToReader(Front);
			FrontCard = null;
			IntakePending = false;
		}
		return 0;
	}

	private static void MoveToReader(Card card)
	{
		ReaderCard = card;
		OpenSector = -1;
	}

	private static Card TakeFromReader()
	{
		Card card = ReaderCard;
		ReaderCard = null;
		OpenSector = -1;
		return card;
	}

	public static synchronized int K720_SendCmd(byte MacAddr, byte[] SendBuf, int Len, String[] RecordInfo)
	{
		if (!Answers(MacAddr))
		{
			return NO_ANSWER;
		}
		boolean ChannelEmpty = ReaderCard == null && FrontCard == null;
		switch (new String(SendBuf, 0, Len))
		{
		case "FC7": //发卡到读卡位置
			if (!ChannelEmpty || CardBox.isEmpty())
			{
				return REFUSED;
			}
			MoveToReader(CardBox.remove(0));
			return 0;
		case "FC0": //弹卡到前端
			if (ReaderCard == null || FrontCard != null)
			{
				return REFUSED;
			}
			FrontCard = TakeFromReader();
			return 0;
		case "CP": //回收到回收箱
			if (ChannelEmpty)
			{
				return REFUSED;
			}
			if (ReaderCard != null)
			{
				RecycleBin.add(TakeFromReader());
			}
			else
			{
				RecycleBin.add(FrontCard);
				FrontCard = null;
			}
			return 0;
		case "DB": //收卡到发卡箱
			if (ReaderCard == null || CardBox.size() >= BoxCapacity)
			{
				return REFUSED;
			}
			CardBox.add(TakeFromReader());
			return 0;
		case "FC8": //前端进卡到读卡位置
			if (ReaderCard != null)
			{
				return REFUSED;
			}
			if (FrontCard == null)
			{
				IntakePending = true;
				return 0;
			}
			MoveToReader(FrontCard);
			FrontCard = null;
			return 0;
		case "RS": //复位
			if (ReaderCard != null)
			{
				RecycleBin.add(TakeFromReader());
			}
			IntakePending = false;
			return 0;
		default:
			return REFUSED;
		}
	}

	public static synchronized int K720_S50DetectCard(byte MacAddr, String[] RecordInfo)
	{
		return !Answers(MacAddr) ? NO_ANSWER : (ReaderCard == null ? REFUSED : 0);
	}

	public static synchronized int K720_S70GetCardID(byte MacAddr, byte[] CardID, String[] RecordInfo)
	{
		int nRet = K720_S50DetectCard(MacAddr, RecordInfo);
		if (nRet == 0)
		{
			System.arraycopy(ReaderCard.ID, 0, CardID, 0, 4);
		}
		return nRet;
	}

	public static synchronized int K720_S70LoadSecKey(byte MacAddr, byte Sector, byte KeyType, byte[] Key, String[] RecordInfo)
	{
		int nRet = K720_S50DetectCard(MacAddr, RecordInfo);
		if (nRet != 0)
		{
			return nRet;
		}
		if (Sector < 0 || Sector >= ReaderCard.Blocks.length || !Arrays.equals(Arrays.copyOf(Key, 6), ReaderCard.Key))
		{
			return REFUSED;
		}
		OpenSector = Sector;
		return 0;
	}

	/** 读卡位置的卡已通过该扇区的秘钥验证时，返回这一块，否则返回null */
	private static byte[] OpenBlock(byte MacAddr, byte Sector, byte Block)
	{
		if (!Answers(MacAddr) || ReaderCard == null || Sector != OpenSector || Block < 0 || Block >= 16)
		{
			return null;
		}
		return ReaderCard.Blocks[Sector][Block];
	}

	public static synchronized int K720_S70WriteBlock(byte MacAddr, byte Sector, byte Block, byte[] Data, String[] RecordInfo)
	{
		byte[] BlockData = OpenBlock(MacAddr, Sector, Block);
		if (BlockData == null)
		{
			return REFUSED;
		}
		System.arraycopy(Data, 0, BlockData, 0, 16);
		return 0;
	}

	public static synchronized int K720_S70ReadBlock(byte MacAddr, byte Sector, byte Block, byte[] Data, String[] RecordInfo)
	{
		byte[] BlockData = OpenBlock(MacAddr, Sector, Block);
		if (BlockData == null)
		{
			return REFUSED;
		}
		System.arraycopy(BlockData, 0, Data, 0, 16);
		return 0;
	}
}
