package jp.co.velralio.advop.cats.resources;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the monitor service's BannerInfo resource object, which that service sends with the
 * DID_CHANGE_RESOURCE.BannerInfo broadcast. It holds only the members ReceivedMessage reads, and
 * the constructors a sender needs to build one.
 */
public class BannerInfo implements Serializable {
	private final BannerInfoList<BannerInfoItemCount> item_count_list;
	private final int itemNum;
	private final BannerInfoList<BannerInfoItem> item_list;

	public BannerInfo(List<BannerInfoItemCount> item_count_list, List<BannerInfoItem> item_list) {
		this.item_count_list = new BannerInfoList<BannerInfoItemCount>(item_count_list);
		this.itemNum = item_list.size();
		this.item_list = new BannerInfoList<BannerInfoItem>(item_list);
	}

	public BannerInfoList<BannerInfoItemCount> getItem_count_list() {
		return item_count_list;
	}

	public int getItemNum() {
		return itemNum;
	}

	public BannerInfoList<BannerInfoItem> getItem_list() {
		return item_list;
	}

	/** A list as the resource object carries it. */
	public static class BannerInfoList<T> implements Serializable {
		private final ArrayList<T> array;

		public BannerInfoList(List<T> array) {
			this.array = new ArrayList<T>(array);
		}

		public List<T> getArray() {
			return array;
		}
	}

	/** The number of items on one page. */
	public static class BannerInfoItemCount implements Serializable {
		private final int itemCount;

		public BannerInfoItemCount(int itemCount) {
			this.itemCount = itemCount;
		}

		public int getItemCount() {
			return itemCount;
		}
	}

	public static class BannerInfoItem implements Serializable {
		private final BannerInfoList<BannerInfoLine> line_list;

		public BannerInfoItem(List<BannerInfoLine> line_list) {
			this.line_list = new BannerInfoList<BannerInfoLine>(line_list);
		}

		public BannerInfoList<BannerInfoLine> getLine_list() {
			return line_list;
		}
	}

	/** One line: string ids and messages, shown interleaved. */
	public static class BannerInfoLine implements Serializable {
		private final BannerInfoList<BannerInfoId> id_list;
		private final BannerInfoList<BannerInfoMsg> msg_list;

		public BannerInfoLine(List<BannerInfoId> id_list, List<BannerInfoMsg> msg_list) {
			this.id_list = new BannerInfoList<BannerInfoId>(id_list);
			this.msg_list = new BannerInfoList<BannerInfoMsg>(msg_list);
		}

		public BannerInfoList<BannerInfoId> getId_list() {
			return id_list;
		}

		public BannerInfoList<BannerInfoMsg> getMsg_list() {
			return msg_list;
		}
	}

	public static class BannerInfoId implements Serializable {
		private final int id;

		public BannerInfoId(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}
	}

	/** A message's bytes in a char code (see CharCodeType). */
	public static class BannerInfoMsg implements Serializable {
		private final int charcode;
		private final BannerInfoList<BannerInfoMsgByte> msg;

		public BannerInfoMsg(int charcode, byte[] bytes) {
			ArrayList<BannerInfoMsgByte> list = new ArrayList<BannerInfoMsgByte>();
			for (byte b : bytes) {
				list.add(new BannerInfoMsgByte(b));
			}
			this.charcode = charcode;
			this.msg = new BannerInfoList<BannerInfoMsgByte>(list);
		}

		public int getCharcode() {
			return charcode;
		}

		public BannerInfoList<BannerInfoMsgByte> getMsg() {
			return msg;
		}
	}

	public static class BannerInfoMsgByte implements Serializable {
		private final byte b;

		public BannerInfoMsgByte(byte b) {
			this.b = b;
		}

		public byte getByte() {
			return b;
		}
	}
}
