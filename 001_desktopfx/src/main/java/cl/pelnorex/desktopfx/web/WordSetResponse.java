/*
 * Response wrapper for the word-set operation. JAXB reads its wordSetResult element into a
 * WordSetResult, and leaves the field null when the element is missing.
 */
package cl.pelnorex.desktopfx.web;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "wordSetResponse", propOrder = {
	"wordSetResult"
})
public class WordSetResponse {

	protected WordSetResult wordSetResult;

	public WordSetResult getWordSetResult() {
		return wordSetResult;
	}

	public void setWordSetResult(WordSetResult value) {
		this.wordSetResult = value;
	}

}
