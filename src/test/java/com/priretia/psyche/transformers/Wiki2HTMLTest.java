package com.priretia.psyche.transformers;

import static org.junit.Assert.assertEquals;

import com.priretia.psyche.TestFiles;

import org.junit.Test;

public class Wiki2HTMLTest {

  @Test
  public void turnsTheSampleWikiIntoHtml() throws Exception {
    Wiki2HTML w2h = new Wiki2HTML(TestFiles.PSYCHI);
    w2h.parse("samples/standard.wiki");
    assertEquals("<html><head><title>WikiHTML</title>"
        + "<link rel='stylesheet' type='text/css' href='standard.css' /></head><body>"
        + "<h1 class=\"title\">Psyche</h1><p class=\"para\">Psyche turns wiki text into XML and back.</p>"
        + "<h2 class=\"heading\">Rules</h2><p class=\"para\">A psychi file holds <b class=\"bold\">rules</b>"
        + " such as <code class=\"code\">'''not bold'''</code>.</p><p class=\"para\">See <a class=\"link\""
        + " href=\"http://example.org/psyche\">the site</a> for more.</p></body></html>",
        w2h.getOutput().toString());
  }

  @Test
  public void aSetStylesheetWinsAndAnEmptyLinkShowsItsHref() throws Exception {
    Wiki2HTML w2h = new Wiki2HTML(TestFiles.PSYCHI);
    w2h.setStylesheetLocation("site.css");
    w2h.parse(TestFiles.stream("= T =\n[[http://x.org|]]\n"));
    assertEquals("<html><head><title>WikiHTML</title><link rel='stylesheet' type='text/css' href='site.css' />"
        + "</head><body><h1 class=\"title\">T</h1><p class=\"para\"><a class=\"link\" href=\"http://x.org\">"
        + "http://x.org</a></p></body></html>", w2h.getOutput().toString());
    w2h.setInsertHeaderAndFooter(false);
    w2h.parse(TestFiles.stream("= T =\n"));
    assertEquals("<h1 class=\"title\">T</h1>", w2h.getOutput().toString());
  }
}
