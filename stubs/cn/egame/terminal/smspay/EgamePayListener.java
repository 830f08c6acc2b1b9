// Stand-in, not the real code: see the class comment and README.md.
package cn.egame.terminal.smspay;

/** Stand-in for China Telecom's SMS billing SDK: its payment listener. */
public interface EgamePayListener {
	void paySuccess(String msg);

	void payFailed(String msg, int errCode);

	void payCancel(String msg);
}
