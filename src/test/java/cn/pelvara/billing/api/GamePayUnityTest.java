/*
 * Tests the Unity billing bridge on Robolectric. The SIM's IMSI picks the carrier, initialization
 * loads the settings and charge points, and each doBilling reports back as a UnityPlayer message.
 * The carrier SDK classes used here have answerPaid, which sets the answer they give, and fields
 * recording what was charged. Each test reads only the newest Unity message.
 */
package cn.pelvara.billing.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import cn.egame.terminal.smspay.EgamePay;

import com.unicom.dcLoader.Utils;
import com.unity3d.player.UnityPlayer;

import host.Host;
import mm.sms.purchasesdk.SMSPurchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zj.sdk.ZJSDK;
import zj.sdk.charge.FeeInterface;
import zj.sdk.charge.PayResultListener;

@RunWith(RobolectricTestRunner.class)
public class GamePayUnityTest {
	private static final String RESULT = "UnionBillingAndroidManager.onBillingResult";

	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// ZJSDK, FeeInterface, UnityPlayer and the carrier SDKs keep static state between tests,
		// so every field a test checks is reset before it runs.
		ZJSDK.SMS_Type = 0;
		FeeInterface.chargeTable = null;
		UnityPlayer.messages.clear();
		SMSPurchase.answerPaid(false);
		EgamePay.answerPaid(false);
		Utils.answerPaid(false);
		SMSPurchase.lastPayCode = null;
		// The phone starts with no IMSI or IMEI, so tests that need a carrier call sim first.
		activity = Host.phone(null, null);
	}

	private void sim(String imsi) {
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(imsi);
	}

	/**
	 * Throws when no message has been sent yet.
	 */
	private String lastMessage() {
		return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
	}

	@Test
	public void initializeAppReadsTheSettingsAndChargePointsAndReportsReady() {
		// 46000 is a China Mobile network code, so the China Mobile settings and pay codes apply.
		sim("460001234567890");
		GamePayUnity.initializeApp();
		assertEquals("UnionBillingAndroidManager.onInitResult(1|1)", lastMessage());
		assertTrue(ZJSDK.useYD);
		assertEquals("30000800000101", FeeInterface.getChargeInfo("1").getCode());
	}

	@Test
	public void doBillingChargesThePayCodeAndReportsNotPaid() {
		sim("460001234567890");
		GamePayUnity.initializeApp();
		GamePayUnity.doBilling("2");
		assertEquals("30000800000102", SMSPurchase.lastPayCode);
		// A result reads as (status|status|index); here 2 means not paid, for billing index 2.
		assertEquals(RESULT + "(2|2|2)", lastMessage());
	}

	@Test
	public void theSimsImsiPicksTheCarrier() {
		// 46002 is China Mobile (0), 46003 China Telecom (1) and 46001 China Unicom (2); a foreign
		// IMSI and a missing one both fall back to 0.
		String[][] cases = { { "460021234567890", "0" }, { "460031234567890", "1" }, { "460011234567890", "2" },
				{ "310260000000000", "0" }, { null, "0" } };
		for (String[] c : cases) {
			// Reset on each round so that a value left by the previous case can't make a fallback
			// case pass.
			ZJSDK.SMS_Type = 0;
			sim(c[0]);
			FeeInterface.initializeApp(activity);
			assertEquals(c[0], Integer.parseInt(c[1]), ZJSDK.SMS_Type);
		}
	}

	@Test
	public void theCarriersConfigReplacesWxtChargePointsAndKeepsTheOthers() {
		sim("460031234567890");
		FeeInterface.initializeApp(activity);
		// On a Telecom SIM, index 1 takes its code from the carrier's config, while index 3 keeps
		// a WXT code and its own success tip.
		assertEquals("TOOL1", FeeInterface.getChargeInfo("1").getCode());
		assertEquals("WXT003", FeeInterface.getChargeInfo("3").getCode());
		assertEquals("Extra life & a shield added", FeeInterface.getChargeInfo("3").gettip_suc());
	}

	@Test
	public void eachCarrierReportsPaidWhenItsSdkAnswersPaid() {
		SMSPurchase.answerPaid(true);
		EgamePay.answerPaid(true);
		Utils.answerPaid(true);
		// One pass for each carrier in turn, Mobile, Telecom and Unicom; initializeApp runs on
		// every pass so the new SIM is read.
		for (String imsi : new String[] { "460001234567890", "460031234567890", "460011234567890" }) {
			sim(imsi);
			GamePayUnity.initializeApp();
			GamePayUnity.doBilling("1");
			assertEquals(imsi, RESULT + "(1|1|1)", lastMessage());
		}
		assertEquals("TOOL1", EgamePay.lastPayCode);
		// The Unicom order splits on | into pay code 001, the charge name, the value 2 and a
		// 24-character order id that starts with the pay code.
		String[] order = Utils.lastOrder.split("\\|");
		assertEquals("001", order[0]);
		assertEquals("100 coins", order[1]);
		assertEquals("2", order[2]);
		assertEquals(24, order[3].length());
		assertTrue(order[3].startsWith("001"));
	}

	@Test
	public void aSwitchedOffCarrierFailsWithoutAskingItsSdk() {
		SMSPurchase.answerPaid(true);
		sim("460001234567890");
		GamePayUnity.initializeApp();
		// With the flag turned off after initialization, doBilling reports failure (2|2|1) even
		// though the SDK would answer paid, and nothing is charged.
		ZJSDK.useYD = false;
		GamePayUnity.doBilling("1");
		assertEquals(RESULT + "(2|2|1)", lastMessage());
		assertNull(SMSPurchase.lastPayCode);
	}

	@Test
	public void unicomsCancelReachesUnityAsCancelled() {
		sim("460011234567890");
		GamePayUnity.initializeApp();
		GamePayUnity.doBilling("2");
		// The listener is called directly, as the Unicom SDK would call it; code 3 is the cancel
		// case, which gives (3|3|2).
		new PayResultListener().PayResult("002", 3, "cancelled");
		assertEquals(RESULT + "(3|3|2)", lastMessage());
	}
}
