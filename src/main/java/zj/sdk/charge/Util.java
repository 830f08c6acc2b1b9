package zj.sdk.charge;

import android.content.Context;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the charge point config files from the app's assets.
 */
public class Util {

	/** The asset's text, or null when it can't be read. */
	public static String readFile(Context context, String fileName) {
		try {
			InputStream in = context.getAssets().open(fileName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Puts each &lt;charge&gt; of the xml into FeeInterface.chargeTable under its index. */
	public static void getfeeIdFromXml(Context context, String xml) throws Exception {
		if (FeeInterface.chargeTable == null) {
			FeeInterface.chargeTable = new Hashtable<String, ChargeInfo>();
		}
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && "charge".equals(parser.getName())) {
				FeeInterface.chargeTable.put(parser.getAttributeValue(null, "index"),
						new ChargeInfo(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "money"),
								parser.getAttributeValue(null, "code"), parser.getAttributeValue(null, "tip"),
								parser.getAttributeValue(null, "tip_suc")));
			}
		}
	}
}
