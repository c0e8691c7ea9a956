/*
 * Models one sentence of a component's document as plain text with its note count, and defines two
 * sentence requests: loading the annotations of a document page and sharing a sentence. The
 * three-argument constructor copies the component, document and book references from a Component,
 * so that component's document must be non-null.
 */
package com.garvira.android.models;

import android.text.Html;

import com.garvira.android.utils.api.ApiPostRequest;
import com.garvira.android.utils.api.ApiRequest;

import java.util.ArrayList;
import java.util.HashMap;

public class Sentence extends BaseModel {
    public String document;
    public Book book;
    public String component;
    public int sentence;
    public String text;
    public int notesCount;
    public String highlightMine;

    public Sentence() {
    }

    public Sentence(int sentenceIndex, Component component, String sentenceText) {
        this.sentence = sentenceIndex;
        this.text = sentenceText;

        this.component = component.id;
        this.document = component.document.id;
        this.book = component.document.book;
    }

    /**
     * Html.fromHtml parses the markup and toString keeps only its text, so tags are dropped and
     * entities such as &amp; become plain characters.
     */
    public void setText(String textHtml) {
        this.text = Html.fromHtml(textHtml).toString();
    }

    public static abstract class FetchAnnotations extends ApiRequest<ArrayList<Annotation>> {
        public FetchAnnotations(String documentId, String pageId) {
            // A class literal cannot carry generics, so ArrayList.class is cast through Class<?>
            // to the typed list class, with Annotation.class given as the element type.
            super("sentences/" + documentId + ":" + pageId + "/annotations", null,
                    (Class<ArrayList<Annotation>>)(Class<?>)ArrayList.class, Annotation.class);
        }
    }

    public static abstract class ShareSentence extends ApiPostRequest {
        public ShareSentence(String sentenceToShare, final boolean twitter, final boolean facebook) {
            super("sentences/" + sentenceToShare + "/share",
                    new HashMap<String, Object>() {{
                        put("twitter", twitter);
                        put("facebook", facebook);
                    }}
            );
        }
    }
}
