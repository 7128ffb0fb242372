package com.priretia.psyche.util;

import com.priretia.psyche.rule.Rule;
import com.priretia.psyche.rule.RuleDictionary;
import com.priretia.psyche.wiki.SmartString;

import java.util.Stack;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * A class to handle a stack of tag names.
 * 
 * We have a dom to modify, it is directly available.
 * We change the ref "currentElement" each time a tag is open, 
 * each time a tag is finished we find its parent (a getParentNode).
 * 
 * We buffer text. If we have something within tags, we add it to the tag.
 * If the last child is a text node, the text is appended to it. 
 */
public class ContextStackStringBuffer extends Stack
{
    private String   currentText    = null;
    private Element  currentElement = null;
    private RuleDictionary dict;

    public ContextStackStringBuffer(Document theDom, RuleDictionary dictionary){
    	// New elements start under the document element, and an empty stack stands for that root.
    	currentElement = theDom.getDocumentElement();
    	this.dict = dictionary;
    }

    private boolean isRuleWithinLevelForStart(Rule rule){
    	// The started rule would sit at level size()+1.
    	if (rule.getMinLevel()<=this.size()+1 ) {
    		return true;
    	}
    	return false;
    }
    
    private boolean isRuleWithinPositionForStart(Rule rule, Node elem){
    	int nb = getNbOfChildren(elem);
    	// maxpos <= nb, then minpos>nb
    	if ((rule.getMaxPos()!=Rule.DEFAULT_MAX_POS)&&(rule.getMaxPos()<nb+1)){
    		return false;
    	}
    	if (rule.getMinPos()>nb+1){
    		return false;
    	}
    	return true;
    }
    
    private boolean hasRuleThisParent(Rule rule, Rule parent){
    	// A rule with no default parent, or one unknown to the dictionary, never has a parent.
    	if (rule.getDefaultParent()==null || rule.getDefaultParent().length()==0 ) {
    		return false;
    	}
		if (! dict.hasRule(rule.getDefaultParent())){
			return false;
		}
		if ( dict.getRule(rule.getDefaultParent()).equals(parent)){
			return true;
		}
		return false;
    }
    
    /**
     * This method handles the tag for the matching process.
     * 
     * @param rule the rule to handle
     * @return true if the tag was accepted, false if it should be ignored
     */
    public final boolean handleStart(Rule rule)
    {
       // empty then only check sibling position
       if (this.isEmpty()) {
    	   if(!isRuleWithinPositionForStart(rule, currentElement)){
    		   return false;
    	   }
    	   pushNewRule(rule);
    	   return true;
       }

       // starts with rule == defaultparent of peek
       if (hasRuleThisParent(rule, (Rule)this.peek())
    		  && isRuleWithinLevelForStart(rule)
    		  && isRuleWithinPositionForStart(rule, currentElement) ){
    	   pushNewRule(rule);
    	   return true;
       }
       
       // same rule as peek : check sibling position
       if (rule.equals(this.peek())
    		   && isRuleWithinPositionForStart(rule, currentElement.getParentNode())) {
    		   pop();
    		   pushNewRule(rule);
    		   return true;
       }
       
       // if level = maxlevel and the parent is the rule under peek: replace peek by its sibling.
       if  ((rule.getMaxLevel()==Rule.DEFAULT_MAX_LEVEL)||(rule.getMaxLevel()==this.size())){
    	   if((this.size()>1) && (hasRuleThisParent(rule, (Rule)get(this.size()-2)))
            		   && isRuleWithinPositionForStart(rule, currentElement.getParentNode())){
            		   pop();
            		   pushNewRule(rule);
            		   return true;
    	   }
       }
       
       // if there is a maxlevel
       // and maxlevel <= level
       // then get the (maxlevel)th parent and check position.
       // parent = parent.getparentelem most level)+1 times (parent is a tag element)
       if ((rule.getMaxLevel()!=Rule.DEFAULT_MAX_LEVEL) 
    		   && (rule.getMaxLevel()<=this.size())){
    		   if ((rule.getDefaultParent()==null) || (rule.getDefaultParent().length()==0) ||						// no defaultparent
    				   ( (containsRuleNamed(rule.getDefaultParent())||(rule.getMaxLevel()==this.indexOf(dict.getRule(rule.getDefaultParent()))))) ){// or already seen parent.
    			   // This climbs size() - maxLevel more levels above currentElement's parent: with
    			   // size 4 and maxLevel 2 it climbs twice.
    			   Node p = currentElement.getParentNode();
    			   int index = rule.getMaxLevel();
    			   int nb = this.size();
    			   while( (nb--!=index) && (p!=null )){
    				   p = p.getParentNode();
    			   }
    			   if(isRuleWithinPositionForStart(rule, p)){
    				   // The stack is popped down to maxLevel-1 so that the pushed rule ends up at
    				   // level maxLevel.
    				   while ((this.size()+1)!=index){
    					   this.pop();
    				   }
    				   pushNewRule(rule);
            		   return true;
    			   }
    			   return false;
    		   }
       		   return false;
       		   
       }
       // all conditional test are done, is rule within level ? then push
       if (this.isRuleWithinLevelForStart(rule)
          && ((rule.getDefaultParent()==null) || (rule.getDefaultParent().length()==0) ))	{
    	   pushNewRule(rule);
    	   return true;
       }
       // no way, no do nothing.
       return false;
    } // handleStart
    
    /**
     * Returns the number of children element nodes of a node.
     * @param elem
     * @return the number of children nodes
     */
    private static final int getNbOfChildren(Node elem){
    	// Only element children count, so text between tags does not shift positions.
    	int nb = 0;
    	for(int i = 0; i<elem.getChildNodes().getLength(); i++ ){
    		if (elem.getChildNodes().item(i).getNodeType()==Node.ELEMENT_NODE){
    			nb++;
    		}
    	}
    	return nb;
    }
    
    /**
     * Contains a rule with the given name in the stack.
     * @param ruleName
     * @return true : it is contains, else, false.
     */
	public boolean containsRuleNamed(String ruleName){
    	if (ruleName==null){
    		return false;
    	}
    	for (int i = 0; i<size(); i++){
    		// This matches by name, unlike indexOf, which uses equals.
    		if (((Rule)this.get(i)).getName().equals(ruleName)){
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Push a new rule.
     * Add an element to the dom, change currentElement.
     * @param rule
     */
    private void pushNewRule(Rule rule ){
   	   // Pending text is flushed into the current element before the new child is appended,
   	   // which keeps document order. Before an attribute rule it stays in the element.
   	   checkText();
   	   if (!rule.isAttribute()) {
   		   Element elem = currentElement.getOwnerDocument().createElement(rule.getTag());
   		   currentElement.appendChild(elem);
   		   currentElement = elem;
   		   this.push(rule);
   	   }
   	   else {
   		   this.push(rule);	   
   	   }
    }
    /**
     * This method handles the tag for the matching process.
     * 
     * @param rule the rule to handle
     * @return true if the tag was accepted, false if it should be ignored
     */
    public final boolean handleEnd(Rule rule)
    {
       // An end tag with nothing open is ignored.
       if (this.isEmpty()) {
          return false;
       }
       // same rule as top
       if( this.peek().equals(rule)){
    	   pop();
    	   return true;
       }
       // pop() next finds currentElement parent and add text to it.
       
       // All rule with the name not found in the stack
       int index = indexOf(rule);
       if ( index == -1){
    	   return false;
       }
       // epop the stack next, the rule is found in it.
       while(this.size() != index ){
    	   pop();
       }
       return true;
    } // handleEnd
    
    /**
     * check if string can be added to the currentElement.
     * if (peak is attribute ) : currentElement.setAttribute.
     *
     */
    private void checkText(){
       // ok everything seem ok, we can put this tag in the previous
    	if ( currentText!=null ) {
    		if (this.empty()){
    			// should not occurs
    			currentElement.getOwnerDocument().getDocumentElement().appendChild(
    					currentElement.getOwnerDocument().createTextNode(currentText));
    		}
    		else {
    			// For an attribute rule, the text becomes an attribute named by its tag on that
    			// element.
    			boolean attribute = (((Rule)this.peek()).isAttribute());
    			if (!attribute){
            		// if last child is text, then
            		if ((!currentElement.hasChildNodes())||!(currentElement.getLastChild().getNodeType()==Node.TEXT_NODE)){
                		currentElement.appendChild(currentElement.getOwnerDocument().createTextNode(currentText));
            		}
            		else {
            			((Text)currentElement.getLastChild()).setData(((Text)currentElement.getLastChild()).getData()+currentText);
            		}
    			}
    			else {
    				// appendd the attribute
    				currentElement.setAttribute(((Rule)this.peek()).getTag(), currentText);
    			}
        	}
        }
        // The buffer is cleared in every case, so text is never flushed twice.
        currentText = null;
    } // checkText
    
    /**
     * This method handles the text for the matching process.
     * @param text the text to handle
     */
    public final void handleText(String text) {
    	String toAdd = parseText(text);
    	// Null or empty text is ignored, so the buffer stays null.
    	if (toAdd==null){
    		return;
    	}
    	if (this.currentText==null) {
    		this.currentText = toAdd;
    	}
    	else {
    		this.currentText = this.currentText+toAdd;
    	}
    }
  
    /**
     * Do whitespaces transformation, raw transformation.
     * @param text
     * @return a cleaned parsed text
     */
    private String parseText(String text) {
        // Nothing to be done
        if (text == null || text.length() == 0) return null;
        // A leading SOF character is dropped.
        if (text.startsWith(SmartString.SOF+"")) {
            text = text.substring(1);
        }
        // An EOL directly followed by SOL becomes one newline. This must run before the removals
        // below, or the pair would be lost.
        text = text.replaceAll(new String(new char[]{SmartString.EOL, SmartString.SOL}), "\n");
        // Removes unnecessary Carriage return (assumes EOL is the ending carriage return)
    	int index = -1;
        while((index = text.indexOf(SmartString.EOL))!= -1) {
        	text = text.substring(0, index)+text.substring(index+1);
        }
        // Removes some additional Carriage Return (assumes SOL is the starting carriage return)
        while( (index = text.indexOf(SmartString.SOL))!= -1 ) {
        	text = text.substring(0, index)+text.substring(index+1);
        }
        return text;
    } // parseText 
    
    /**
     * Pop action: on close of element.
     * 
     */
    public final synchronized Object pop(){
    	checkText();
    	if (!this.isEmpty()&&(!((Rule)peek()).isAttribute())){
    		// move currentElement to the parent.
    		if ((currentElement.getParentNode()!=null) && (currentElement.getParentNode() instanceof Element)) {
    			Element dad = (Element)currentElement.getParentNode();
    			// An element whose rule is never-empty and that got no children or text is removed
    			// from the tree rather than left empty.
    			if (((Rule)this.peek()).isNeverEmpty() && (!currentElement.hasChildNodes())){
    				dad.removeChild(currentElement);
    			}
    			this.currentElement = dad;
    		}    		
    	}
    	// Popping an empty stack returns null instead of throwing.
    	if (this.isEmpty()){
    		return null;
    	}
    	return super.pop();
    }
    
    /**
     * Must call finishParsing();
     *
     */
	public void finishParsing(){
	    // Text after the last tag is only written here. Without this call it is lost.
	    checkText();
	}
	  
	/**
     * return true if the current rule is atomic.
     * @return
     */
    public boolean isCurrentRuleAtomic() {
        if (this.isEmpty()) {
        	return false;
        }
        Rule current = (Rule)this.peek();
        if (current.isAtomic()){
        	return true;
        }
        return false;
    }

}
