/*
 * Holds one charge point's five attribute strings exactly as Util.getfeeIdFromXml reads them from
 * a charge element. The amount stays text, so any parsing of it is left to the callers.
 */
package zj.sdk.charge;

/**
 * One charge point of a config file.
 */
public class ChargeInfo {
	private final String name;
	private final String money;
	private final String code;
	private final String tfeeTip;
	private final String tipSuc;

	public ChargeInfo(String name, String money, String code, String tfeeTip, String tipSuc) {
		this.name = name;
		this.money = money;
		this.code = code;
		this.tfeeTip = tfeeTip;
		this.tipSuc = tipSuc;
	}

	public String getName() {
		return name;
	}

	public String getMoney() {
		return money;
	}

	public String getCode() {
		return code;
	}

	public String getTfeeTip() {
		return tfeeTip;
	}

	public String gettip_suc() {
		return tipSuc;
	}
}
