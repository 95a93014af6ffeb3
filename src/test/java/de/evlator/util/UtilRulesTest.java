/*
 * Checks, on small literal inputs, how the JSON, text and entity helpers behave: null and missing
 * JSON keys, entity names and updates, search-string normalising, BB code to HTML, and which HTTP
 * task states count as failures. The tests share no state, so they can run in any order.
 */
package de.evlator.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.EnumSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.evlator.landapotheke.data.Article;
import de.evlator.landapotheke.data.Header;
import de.evlator.landapotheke.data.Recipe;
import de.evlator.landapotheke.data.Tip;
import de.evlator.net.http.HttpClientTaskState;

/**
 * The rules of the small own classes that the jobs rest on. org.json and TextUtils are Android's,
 * hence Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

	@Test
	public void optStringGivesNullForMissingKeySoEntityNameFallsBackToTitle() throws Exception {
		// The name is an explicit JSON null, image is absent and text is empty: the first two must
		// read as null, while the empty text stays empty.
		final JSONObject lJson = new JSONObject("{\"name\":null,\"title\":\"Fußbad\",\"text\":\"\"}");
		assertNull(JSONUtils.optString(lJson, "name"));
		assertNull(JSONUtils.optString(lJson, "image"));
		assertEquals("", JSONUtils.optString(lJson, "text"));

		final Header lHeader = new Header(new JSONObject("{\"header\":{\"lastUpdate\":1}}"));
		final Tip lTitled = new Tip(lJson, lHeader);
		assertEquals("Fußbad", lTitled.name);
		assertNull(lTitled.imageUrl);
		// A present name wins over the title, so title "x" is ignored.
		assertEquals("Heiße Zitrone", new Tip(new JSONObject("{\"id\":2,\"name\":\"Heiße Zitrone\",\"title\":\"x\"}"), lHeader).name);
	}

	@Test
	public void updateFromANewerHeaderTakesTheNewTexts() throws Exception {
		final Header lOld = new Header(new JSONObject("{\"header\":{\"lastUpdate\":1}}"));
		final Header lNew = new Header(new JSONObject("{\"header\":{\"lastUpdate\":2}}"));
		// Same id and different texts; only the header's lastUpdate, 1 against 2, marks lIs as
		// newer.
		final JSONObject lWas = new JSONObject("{\"id\":7,\"name\":\"Holunder\",\"text\":\"alt\",\"detailText\":\"alt, lang\"}");
		final JSONObject lIs = new JSONObject("{\"id\":7,\"name\":\"Holunder\",\"text\":\"neu\",\"detailText\":\"neu, lang\"}");
		final Article lArticle = new Article(lWas, lOld);
		assertTrue(lArticle.update(new Article(lIs, lNew)));
		assertEquals("neu", lArticle.text);
		assertEquals("neu, lang", lArticle.detailText);
		final Recipe lRecipe = new Recipe(lWas, lOld);
		assertTrue(lRecipe.update(new Recipe(lIs, lNew)));
		assertEquals("neu, lang", lRecipe.detailText);
	}

	@Test
	public void mangleSearchStringCollapsesBlanksAndEmptyQueryIsEmpty() {
		// Non-breaking spaces, newlines and tabs count as blanks, so this input ends empty; a true
		// second argument lower-cases, as FUßBAD gives fußbad.
		assertEquals("", Helper.mangleSearchString(" \u00A0\n\t ", false));
		assertEquals("", Helper.mangleSearchString("", true));
		assertEquals("Holunder Sirup", Helper.mangleSearchString("  Holunder \u00A0 Sirup\n", false));
		assertEquals("fußbad", Helper.mangleSearchString("FUßBAD", true));
	}

	@Test
	public void bbCodeToHtmlOnTipText() {
		// &, < and > are escaped while the [b], [i] and [url] tags become HTML, CRLF becomes <br>,
		// and [quote] stays as text.
		assertEquals("Eine Zwiebel &amp; ein Tuch &lt;warm&gt; <b>aufs Ohr</b> legen,<br><i>zehn Minuten</i>"
				+ " <a href=\"http://127.0.0.1:8089/\">mehr</a> [quote]x[/quote]",
				Helper.bbCodeToHtml("Eine Zwiebel & ein Tuch <warm> [b]aufs Ohr[/b] legen,\r\n[i]zehn Minuten[/i]"
						+ " [url=http://127.0.0.1:8089/]mehr[/url] [quote]x[/quote]"));
	}

	@Test
	public void onlyTheFailureStatesAreFailures() {
		// A newly added failure state must also be added to the expected set below.
		final EnumSet<HttpClientTaskState> lFailures = EnumSet.noneOf(HttpClientTaskState.class);
		for (HttpClientTaskState lState : HttpClientTaskState.values())
			if (lState.isFailure()) lFailures.add(lState);
		assertEquals(EnumSet.of(HttpClientTaskState.FailureNetworkDown, HttpClientTaskState.FailureNonOkStatusCodeReceived,
				HttpClientTaskState.FailureUnknown, HttpClientTaskState.FailureProcessing), lFailures);
	}
}
