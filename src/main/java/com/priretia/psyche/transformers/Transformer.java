package com.priretia.psyche.transformers;

import com.priretia.psyche.exception.PsycheGeneralException;
import com.priretia.psyche.exception.PsycheParseException;
import com.priretia.psyche.psychi.PsychiLoader;
import com.priretia.psyche.rule.RuleDictionary;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * The main entry point for wikitext transformations.
 *
 */
public abstract class Transformer {

  /**
   * The rule dictionary being used by this Transformer.
   */
  private RuleDictionary currentDict;

  /**
   * Loads a rule dictionary from the given stream and sets it as the current one for 
   * this transformer.
   *
   */
  public Transformer(InputStream psychiStream) throws PsycheParseException {
    PsychiLoader psychiLoader = new PsychiLoader();
    // currentDict is assigned only here, so a transformer keeps one dictionary for its whole life.
    this.currentDict = psychiLoader.loadPsychi(psychiStream);
  }

  /**
   * Loads a rule dictionary located at the specified path. The Transformer will then
   * use this dictionary to parse any Wiki data.
   *
   * @param psychiFilePath
   *          the path of the psychi file to use.
   * @throws FileNotFoundException
   *           if the file couldn't be found in the file system.
   * @throws PsycheParseException
   *           if the file was not a valid psychi file
   */
  public Transformer(String psychiFilePath)
      throws FileNotFoundException, PsycheParseException {
    // The file is opened before any parsing, so a missing file surfaces as FileNotFoundException
    // rather than as a parse error.
    this (new FileInputStream(psychiFilePath));
  }

  /**
   * Returns the rule dictionary associated with this Transformer.
   */
  protected final RuleDictionary getRulesDictionnary() {
    // Subclasses read rules through this getter, and the dictionary is never replaced after
    // construction.
    return this.currentDict;
  }

  /**
   * Parses the wiki data.
   *
   * @param wikiData
   *          the InputStream to read wiki data from.
   * @throws PsycheGeneralException
   *           if for any reason the Transformer was unable to parse the wiki data
   * @throws PsycheParseException
   *           if the parser found invalid wiki data.
   */
  public abstract void parse(InputStream wikiData)
      throws PsycheGeneralException, PsycheParseException;

  /**
   * Convenience method. See the 
   * {@link #parse(InputStream)} method.
   *
   * @param dataFilePath
   *          the path of the file that contains the wiki data to parse.
   */
  public final void parse(String dataFilePath)
      throws FileNotFoundException, PsycheGeneralException, PsycheParseException {
    // Dispatches to the subclass parse(InputStream). In Wiki2XML, readWiki closes this stream once
    // it has been fully read.
    parse (new FileInputStream(dataFilePath));
  }

  /**
   * The StringBuffer containing the result of the parsing.
   *
   * @return the parsing result.
   */
  public abstract StringBuffer getOutput() throws PsycheGeneralException;
}
