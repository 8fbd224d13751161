/*
 * Builds an in-memory Course from an extracted course folder by running one SAX handler over
 * several XML files in a fixed order: menu.xml, glossary.xml, an optional test.xml, then
 * lesson-NN/content.xml for each lesson the menu produced. startElement creates model objects
 * (pages, items, questions, dialogs, responses) and appends them to the end of lists, and
 * endElement fills the object at the end of the matching list with the text the element collected,
 * so each text handler depends on its parent's object being the last one appended. mParseStep
 * picks which branch of both callbacks applies, mElementArray is a stack of open tag names that
 * yields the current and parent names, and three buffers collect plain text, glossary words and
 * marked-up transcript text. Alongside the model it fills a page-key map that is loaded from and
 * saved to ACache. Parse failures are appended to a cached exception log and, for glossaries and
 * lessons, replaced by placeholder content.
 */
package com.syrarel.leiapp.courseparse;

import android.content.Intent;

import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.service.AppService;
import com.syrarel.leiapp.util.ApplicationUtil;
import com.syrarel.leiapp.util.LogUtil;
import com.syrarel.leiapp.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.afinal.simplecache.ACache;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class CourseParser extends DefaultHandler {
	/**
	 * The four step constants are only compared with mParseStep, which parseCourse sets before
	 * each file so that the same callbacks build menu data, glossary entries, test questions or
	 * lesson content.
	 */
	private final static int COURSE_PARSER_TYPE_MENU = 0;

	private final static int COURSE_PARSER_TYPE_GLOSSARY = 1;

	private final static int COURSE_PARSER_TYPE_TEST = 2;

	private final static int COURSE_PARSER_TYPE_CONTENT = 3;

	/**
	 * Stack of local names of the open elements: startElement pushes and the last line of
	 * endElement pops, so the top is the current element and the entry below it is the parent. A
	 * glossary tag inside lesson content is neither pushed nor popped, which keeps the stack
	 * balanced. The menu branch also reads its size as the nesting depth.
	 */
	private ArrayList<String> mElementArray;

	/**
	 * Text of the element on top of the stack. It is emptied at every startElement but not at
	 * endElement, so for mixed content it ends up holding only the text after the last child
	 * opened; for example <a>x<b>y</b>z</a> leaves "yz" when a closes. The transcript buffer is
	 * what keeps the whole run.
	 */
	private StringBuffer mElementCharacters;

	/**
	 * Collects the words inside a lesson glossary tag; characters() routes text here instead of
	 * mElementCharacters while mGlossaryElement is set, and endElement then splices the collected
	 * word back into the surrounding text.
	 */
	private StringBuffer mElementGlossary;

	/**
	 * Marked-up text for transcript, direction, reading, f_text and subaudiotext elements. It is
	 * null when nothing is collecting, is created or emptied when one of those elements opens, and
	 * is set back to null once its text has been stored, so characters() only copies into it while
	 * such an element is open. It keeps the full run including nested children: s and i tags are
	 * echoed, other child tags become <b>...</b> and glossary words become <u>...</u>.
	 */
	private StringBuffer mElementTranscriptCharacters;

	/**
	 * True from the start to the end of a glossary tag in lesson content; while it is set,
	 * characters() sends text to mElementGlossary and withholds it from the transcript buffer.
	 */
	private boolean mGlossaryElement;

	/**
	 * The course record passed to parseCourse; it supplies the id, index, extract folder and
	 * title, and its page counter is bumped once per lesson page.
	 */
	private StoreCourse mStoreCourse;

	/**
	 * The result being built; parseCourse creates a new one on each call and every callback
	 * attaches data to it or to its current lesson.
	 */
	private Course mCourse;

	/**
	 * Lesson whose content.xml is being parsed; almost every content branch works on the last
	 * section of this lesson.
	 */
	private Lesson mCurrentLesson;

	/**
	 * Folder prefix joined to media file names: the lesson-NN folder while parsing lesson content
	 * and the course root while parsing test.xml.
	 */
	private String mCurrentLessonPath;

	private int mParseStep;

	/**
	 * Finds the first run of digits in an item's type attribute; for type "B12" the page type
	 * becomes 12, and a type with no digits leaves the page type unset.
	 */
	private Pattern numberPattern = Pattern.compile("\\d+");

	/**
	 * Maps a page key built from the course id and a pageID attribute to
	 * "lessonIndex-sectionIndex". parseCourse loads it from ACache per user and course, clears it,
	 * and saves it back at the end.
	 */
	private HashMap<String, String> zxingMap;
	/**
	 * 用来检验文本仅允许是非中文字符，包括英文、符号或数字
	 */
	private Pattern mPrototype = Pattern.compile("[\\w\\s\\$\\!\\…\\\"\\’\\£\\€\\#\\$\\“\\”\\%\\&\\'\\(\\)\\*\\+\\,\\-\\–—\\.\\/\\:\\;\\<\\=\\>\\?\\@\\[\\\\\\]\\^\\_\\`\\{\\|\\}\\~]{1,180}?");

	/**
	 * Opens an element: echoes inline formatting into the transcript buffer, pushes the tag name,
	 * empties the text buffer and then, according to mParseStep and the tag and parent names,
	 * creates and appends the model object that later text in endElement will fill. Child objects
	 * are always looked up as the last entry of the list that holds them, so a child's branch
	 * relies on its parent's object having been appended just before.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

		// s and i tags are echoed as <s> or <i> in every step. The transcript buffer is used here
		// without a null check, so these tags may only occur while a transcript-style element has
		// opened it. They still fall through and are pushed like any other tag.
		if (localName.equals("s") || localName.equals("i")) {
			mElementTranscriptCharacters.append("<" + localName + ">");
		} else if (mParseStep == COURSE_PARSER_TYPE_CONTENT) {
			// A lesson glossary tag only switches characters() over to mElementGlossary and
			// returns before the push and the reset below, so the enclosing element stays on top
			// and keeps the text it has collected so far.
			if (localName.equals("glossary")) {
				mGlossaryElement = true;
				if (mElementGlossary != null) {
					mElementGlossary.delete(0, mElementGlossary.length());
				} else {
					mElementGlossary = new StringBuffer();
				}
				return;
			} else if (mElementTranscriptCharacters != null) {
				mElementTranscriptCharacters.append("<b>");
			}
		}

		// Pushing first makes currentElementName and parentElementName below describe this tag;
		// emptying the text buffer makes endElement see only text collected after this point.
		mElementArray.add(localName);
		if (mElementCharacters != null) {
			mElementCharacters.delete(0, mElementCharacters.length());
		} else {
			mElementCharacters = new StringBuffer();
		}

		String currentElementName = mElementArray.get(mElementArray.size() - 1);
		String parentElementName = null;
		if (mElementArray.size() > 1) {
			parentElementName = mElementArray.get(mElementArray.size() - 2);
		}

		if (mParseStep == COURSE_PARSER_TYPE_CONTENT) {
			// An item directly under items starts a new page (LessonSection) of the current
			// lesson. Every later child branch below finds this section as the last one in
			// mCurrentLesson.getSections().
			if (parentElementName != null && parentElementName.equals("items") && currentElementName != null
					&& currentElementName.equals("item")) {
				String type = attributes.getValue("type");
				String title = attributes.getValue("title");
				String audio = attributes.getValue("audio");
				String scoID = attributes.getValue("scoID");
				String pageID = attributes.getValue("pageID");

				LessonSection lessonSection = new LessonSection();
				lessonSection.setTitle(title);
				// scoID is trimmed and parsed, so " 7 " gives 7, and a missing or blank scoID
				// gives -1. A non-numeric value throws NumberFormatException out of the parse.
				lessonSection.setmActivityID(scoID == null || scoID.trim().equals("") ? -1 : Integer.valueOf(scoID
						.trim()));
				// Both the store course and the lesson count pages, one per item element, whatever
				// the item type.
				mStoreCourse.addPageSize();
				mCurrentLesson.addPageSize();
				// type is read without a null check, so every item must carry a type attribute.
				Matcher m = numberPattern.matcher(type);
				if (m.find()) {
					lessonSection.setPageType(Integer.valueOf(m.group()));
				}
				if (audio != null) {
					// Media paths are lesson folder, media kind and file name; with lesson path
					// root/lesson-01 and audio a.mp3 the result is root/lesson-01/audio/a.mp3.
					lessonSection.setAudio(String.format("%s/audio/%s", mCurrentLessonPath, audio));
				}
				lessonSection.setIndex(mCurrentLesson.getSections() == null ? 0 : mCurrentLesson.getSections().size());

				// The first letter of type decides which item is created with the page: B or C
				// gives an option test item, D a statement test item, E a slide item built from
				// attributes, while F and other types add none. The question, option, answer,
				// feedback, note and statement text handled in endElement is written into this
				// pre-created item by taking the page's last item.
				if (type.startsWith("B") || type.startsWith("C")) {
					if (lessonSection.getItems() == null) {
						LessonOptionTestItem lessonSectionItem = new LessonOptionTestItem();
						ArrayList<LessonSectionItem> lessonSectionItems = new ArrayList<LessonSectionItem>();
						lessonSectionItem.setIndex(0);
						lessonSectionItems.add(lessonSectionItem);
						lessonSection.setItems(lessonSectionItems);
					} else {
						LessonOptionTestItem lessonSectionItem = new LessonOptionTestItem();
						ArrayList<LessonSectionItem> lessonSectionItems = lessonSection.getItems();
						lessonSectionItem.setIndex(lessonSectionItems.size());
						lessonSectionItems.add(lessonSectionItem);
					}
				} else if (type.startsWith("D")) {
					if (lessonSection.getItems() == null) {
						LessonStatementTestItem lessonSectionItem = new LessonStatementTestItem();
						ArrayList<LessonSectionItem> lessonSectionItems = new ArrayList<LessonSectionItem>();
						lessonSectionItem.setIndex(0);
						lessonSectionItems.add(lessonSectionItem);
						lessonSection.setItems(lessonSectionItems);
					} else {
						LessonStatementTestItem lessonSectionItem = new LessonStatementTestItem();
						ArrayList<LessonSectionItem> lessonSectionItems = lessonSection.getItems();
						lessonSectionItem.setIndex(lessonSectionItems.size());
						lessonSectionItems.add(lessonSectionItem);
					}
				} else if (type.startsWith("E")) {
					// An E page takes its video from url, its image from ppt and its auto-advance
					// flag from auto_next; both paths pass through clearnMediaPath before the
					// lesson folder is prefixed. auto_next is compared without a null check, so it
					// must be present, and only the exact text true sets next.
					String video = attributes.getValue("url");
					String image = attributes.getValue("ppt");
					String next = attributes.getValue("auto_next");

					video = clearnMediaPath(video);
					image = clearnMediaPath(image);

					if (lessonSection.getItems() == null) {
						LessonPPTItem lessonSectionItem = new LessonPPTItem();
						lessonSectionItem.setVideo(String.format("%s/video/%s", mCurrentLessonPath, video));
						lessonSectionItem.setImage(String.format("%s/image/%s", mCurrentLessonPath, image));
						lessonSectionItem.setNext(next.equals("true") ? true : false);
						lessonSectionItem.setIndex(0);
						ArrayList<LessonSectionItem> lessonSectionItems = new ArrayList<LessonSectionItem>();
						lessonSectionItems.add(lessonSectionItem);
						lessonSection.setItems(lessonSectionItems);
					} else {
						LessonPPTItem lessonSectionItem = new LessonPPTItem();
						lessonSectionItem.setVideo(String.format("%s/video/%s", mCurrentLessonPath, video));
						lessonSectionItem.setImage(String.format("%s/image/%s", mCurrentLessonPath, image));
						lessonSectionItem.setNext(next.equals("true") ? true : false);
						ArrayList<LessonSectionItem> lessonSectionItems = lessonSection.getItems();
						lessonSectionItem.setIndex(lessonSectionItems.size());
						lessonSectionItems.add(lessonSectionItem);
					}
				} else if (type.equals("F")) {

				}

				// The page's index is its position in the lesson's section list, so the first page
				// of a lesson gets 0 and the fifth gets 4.
				if (mCurrentLesson.getSections() == null) {
					ArrayList<LessonSection> lessonSections = new ArrayList<LessonSection>();
					lessonSection.setIndex(0);
					lessonSections.add(lessonSection);
					mCurrentLesson.setSections(lessonSections);
				} else {
					ArrayList<LessonSection> lessonSections = mCurrentLesson.getSections();
					lessonSection.setIndex(lessonSections.size());
					lessonSections.add(lessonSection);
				}
				// When a pageID is given, its key maps to the lesson index and page index joined
				// by a dash; the page at index 5 of the lesson at index 2 stores "2-5". A repeated
				// key overwrites the earlier entry.
				if (null != pageID) {
					String _idKey = ApplicationUtil.getPageErWeiMaKey(mCourse.getId(), pageID);
					String _indexValue = String.format("%s-%s", mCurrentLesson.getIndex(), lessonSection.getIndex());
					zxingMap.put(_idKey, _indexValue);
				}
			}

			else if (parentElementName != null && parentElementName.equals("item") && currentElementName != null
					&& currentElementName.equals("para_image")) {

				// An image paragraph becomes a LessonImageItem on the current page. The url
				// attribute is required, since it is trimmed without a null check; a blank url
				// adds nothing and is only logged.
				String url = attributes.getValue("url").trim();

				if (!url.equals("")) {
					url = String.format("%s/image/%s", mCurrentLessonPath, url);

					ArrayList<LessonSection> sections = mCurrentLesson.getSections();
					LessonSection lessonSection = sections.get(sections.size() - 1);

					if (lessonSection.getItems() == null) {
						LessonImageItem lessonSectionItem = new LessonImageItem();
						lessonSectionItem.setImage(url);
						lessonSectionItem.setIndex(0);
						ArrayList<LessonSectionItem> lessonSectionItems = new ArrayList<LessonSectionItem>();
						lessonSectionItems.add(lessonSectionItem);
						lessonSection.setItems(lessonSectionItems);
					} else {
						LessonImageItem lessonSectionItem = new LessonImageItem();
						lessonSectionItem.setImage(url);
						ArrayList<LessonSectionItem> lessonSectionItems = lessonSection.getItems();
						lessonSectionItem.setIndex(lessonSectionItems.size());
						lessonSectionItems.add(lessonSectionItem);
					}
				} else {
					LogUtil.debug("Error when parsing image");
				}
			}

			else if (parentElementName != null && parentElementName.equals("item") && currentElementName != null
					&& currentElementName.equals("para_video")) {
				// A video paragraph needs both url and icon. Both are passed through
				// clearnMediaPath and both are placed under the lesson's video folder; a blank
				// icon leaves the cover blank while the video is still added.
				if (attributes.getValue("url") != null && attributes.getValue("icon") != null) {
					String url = attributes.getValue("url").trim();
					String cover = attributes.getValue("icon").trim();

					if (!url.equals("")) {

						url = clearnMediaPath(url);

						url = String.format("%s/video/%s", mCurrentLessonPath, url);

						if (!cover.equals("")) {
							cover = clearnMediaPath(cover);
							cover = String.format("%s/video/%s", mCurrentLessonPath, cover);
						}

						ArrayList<LessonSection> sections = mCurrentLesson.getSections();
						LessonSection lessonSection = sections.get(sections.size() - 1);

						if (lessonSection.getItems() == null) {
							LessonVideoItem lessonSectionItem = new LessonVideoItem();
							lessonSectionItem.setVideo(url);
							lessonSectionItem.setCover(cover);
							lessonSectionItem.setIndex(0);
							ArrayList<LessonSectionItem> lessonSectionItems = new ArrayList<LessonSectionItem>();
							lessonSectionItems.add(lessonSectionItem);
							lessonSection.setItems(lessonSectionItems);
						} else {
							LessonVideoItem lessonSectionItem = new LessonVideoItem();
							lessonSectionItem.setVideo(url);
							lessonSectionItem.setCover(cover);
							ArrayList<LessonSectionItem> lessonSectionItems = lessonSection.getItems();
							lessonSectionItem.setIndex(lessonSectionItems.size());
							lessonSectionItems.add(lessonSectionItem);
						}
					} else {
						LogUtil.debug("Error when parsing video");
					}
				} else {
					LogUtil.debug("Error when parsing video");
				}
			}

			else if (parentElementName != null && parentElementName.equals("item") && currentElementName != null
					&& currentElementName.equals("thinkaboutit")) {

				// A thinkaboutit element adds an empty LessonThinkTextItem; its text and answer
				// are filled in endElement when its child elements close.
				ArrayList<LessonSection> sections = mCurrentLesson.getSections();
				LessonSection lessonSection = sections.get(sections.size() - 1);
				if (lessonSection.getItems() == null) {
					LessonThinkTextItem lessonSectionItem = new LessonThinkTextItem();
					ArrayList<LessonSectionItem> lessonSectionItems = new ArrayList<LessonSectionItem>();
					lessonSectionItem.setIndex(0);
					lessonSectionItems.add(lessonSectionItem);
					lessonSection.setItems(lessonSectionItems);
				} else {
					LessonThinkTextItem lessonSectionItem = new LessonThinkTextItem();
					ArrayList<LessonSectionItem> lessonSectionItems = lessonSection.getItems();
					lessonSectionItem.setIndex(lessonSectionItems.size());
					lessonSectionItems.add(lessonSectionItem);
				}
			}

			else if (parentElementName != null && parentElementName.equals("item") && currentElementName != null
					&& currentElementName.equals("f_audio")) {
				// f_audio and f_video add empty items whose direction, cover, file and transcript
				// are filled by their child elements in endElement, in the branches keyed on an
				// f_audio or f_video parent.
				ArrayList<LessonSection> sections = mCurrentLesson.getSections();
				LessonSection lessonSection = sections.get(sections.size() - 1);

				ArrayList<LessonSectionItem> sectionItems = lessonSection.getItems();
				if (sectionItems == null) {
					sectionItems = new ArrayList<LessonSectionItem>();
					lessonSection.setItems(sectionItems);
				}

				LessonLEIAudioItem audioItem = new LessonLEIAudioItem();
				audioItem.setIndex(sectionItems.size());

				sectionItems.add(audioItem);
			}

			else if (parentElementName != null && parentElementName.equals("item") && currentElementName != null
					&& currentElementName.equals("f_video")) {
				ArrayList<LessonSection> sections = mCurrentLesson.getSections();
				LessonSection lessonSection = sections.get(sections.size() - 1);

				ArrayList<LessonSectionItem> sectionItems = lessonSection.getItems();
				if (sectionItems == null) {
					sectionItems = new ArrayList<LessonSectionItem>();
					lessonSection.setItems(sectionItems);
				}

				LessonLEIVideoItem videoItem = new LessonLEIVideoItem();
				videoItem.setIndex(sectionItems.size());

				sectionItems.add(videoItem);
			}

			else if (parentElementName != null && parentElementName.equals("item") && currentElementName != null
					&& currentElementName.equals("practice")) {
				// A practice element marks the page as a practice section and adds a
				// LessonLEIPracticeItem. minutimes, when present, goes through parseInt and must
				// be numeric.
				ArrayList<LessonSection> sections = mCurrentLesson.getSections();
				LessonSection lessonSection = sections.get(sections.size() - 1);
				lessonSection.setIsPracticeSection(true);

				ArrayList<LessonSectionItem> sectionItems = lessonSection.getItems();
				if (sectionItems == null) {
					sectionItems = new ArrayList<LessonSectionItem>();
					lessonSection.setItems(sectionItems);
				}

				LessonLEIPracticeItem practiceItem = new LessonLEIPracticeItem();
				practiceItem.setIndex(sectionItems.size());
				// 设置minimum值
				String minutimes = attributes.getValue("minutimes");
				if (minutimes != null) {
					practiceItem.setMinutimes(Integer.parseInt(minutimes));
				}

				sectionItems.add(practiceItem);
			}

			else if (parentElementName != null && parentElementName.equals("practice") && currentElementName != null
					&& currentElementName.equals("exer")) {
				// Each exer adds a question to the practice item that is last on the page; the
				// cast requires the practice element to be the last item added before it.
				ArrayList<LessonSection> sections = mCurrentLesson.getSections();
				LessonSection lessonSection = sections.get(sections.size() - 1);

				ArrayList<LessonSectionItem> sectionItems = lessonSection.getItems();

				LessonLEIPracticeItem practiceItem = (LessonLEIPracticeItem) sectionItems.get(sectionItems.size() - 1);

				ArrayList<LessonLEIPracticeQuestion> practiceQuestions = practiceItem.getQuestions();
				if (practiceQuestions == null) {
					practiceQuestions = new ArrayList<LessonLEIPracticeQuestion>();
					practiceItem.setQuestions(practiceQuestions);
				}

				LessonLEIPracticeQuestion practiceQuestion = new LessonLEIPracticeQuestion();

				// The exer type attribute is mapped to a number: mc 1, mp 2, ti 3, tf 4, sa 5. A
				// missing or unknown type leaves the question's default, and endElement uses these
				// numbers to choose how answer text is split.
				String type = attributes.getValue("type");
				if (type != null) {
					if (type.equals("mc")) {
						practiceQuestion.setType(1);
					} else if (type.equals("mp")) {
						practiceQuestion.setType(2);
					} else if (type.equals("tf")) {
						practiceQuestion.setType(4);
					} else if (type.equals("ti")) {
						practiceQuestion.setType(3);
					} else if (type.equals("sa")) {
						practiceQuestion.setType(5);
					}
				}

				practiceQuestions.add(practiceQuestion);
			}

			else if (parentElementName != null && parentElementName.equals("exer") && currentElementName != null
					&& currentElementName.equals("question")) {
				// A question under exer attaches optional image and audio files to the current
				// question. A present but empty attribute is stored as an empty string, while an
				// absent one leaves the field untouched.
				ArrayList<LessonSection> sections = mCurrentLesson.getSections();
				LessonSection lessonSection = sections.get(sections.size() - 1);

				ArrayList<LessonSectionItem> sectionItems = lessonSection.getItems();

				LessonLEIPracticeItem practiceItem = (LessonLEIPracticeItem) sectionItems.get(sectionItems.size() - 1);

				ArrayList<LessonLEIPracticeQuestion> practiceQuestions = practiceItem.getQuestions();
				LessonLEIPracticeQuestion practiceQuestion = practiceQuestions.get(practiceQuestions.size() - 1);

				if (attributes.getValue("imagefile") != null) {
					String image = attributes.getValue("imagefile");
					if (image.length() > 0)
						image = String.format("%s/image/%s", mCurrentLessonPath, image);
					else
						image = "";
					practiceQuestion.setmImage(image);
				}

				if (attributes.getValue("audiofile") != null) {
					String audio = attributes.getValue("audiofile");
					if (audio.length() > 0)
						audio = String.format("%s/audio/%s", mCurrentLessonPath, audio);
					else
						audio = "";
					practiceQuestion.setmAudio(audio);
				}
			}

			else if (parentElementName != null && parentElementName.equals("exer") && currentElementName != null
					&& currentElementName.equals("option")) {
				// Each option under exer appends one image path and one audio path to the current
				// question, keeping both lists aligned with the options by position. Both
				// attributes are read with length() and so must be present; an empty value is
				// stored as an empty string rather than skipped, so the third option still has the
				// third entry in each list.
				String image = attributes.getValue("imagefile");
				String audio = attributes.getValue("audiofile");

				if (image.length() > 0)
					image = String.format("%s/image/%s", mCurrentLessonPath, image);

				if (audio.length() > 0)
					audio = String.format("%s/audio/%s", mCurrentLessonPath, audio);

				ArrayList<LessonSection> sections = mCurrentLesson.getSections();
				LessonSection lessonSection = sections.get(sections.size() - 1);

				ArrayList<LessonSectionItem> sectionItems = lessonSection.getItems();

				LessonLEIPracticeItem practiceItem = (LessonLEIPracticeItem) sectionItems.get(sectionItems.size() - 1);

				ArrayList<LessonLEIPracticeQuestion> practiceQuestions = practiceItem.getQuestions();

				LessonLEIPracticeQuestion practiceQuestion = practiceQuestions.get(practiceQuestions.size() - 1);

				ArrayList<String> images = practiceQuestion.getImages();
				if (null == images) {
					images = new ArrayList<String>();
					images.add(image);
					practiceQuestion.setImages(images);
				} else {
					images.add(image);
				}

				ArrayList<String> audios = practiceQuestion.getAudios();
				if (null == audios) {
					ArrayList<String> newAudios = new ArrayList<String>();
					newAudios.add(audio);
					practiceQuestion.setAudios(newAudios);
				} else {
					audios.add(audio);
				}

			}

			else if (parentElementName != null && parentElementName.equals("item") && currentElementName != null
					&& currentElementName.equals("f_image")) {

				String url = attributes.getValue("url").trim();

				if (!url.equals("")) {
					url = String.format("%s/image/%s", mCurrentLessonPath, url);

					ArrayList<LessonSection> sections = mCurrentLesson.getSections();
					LessonSection lessonSection = sections.get(sections.size() - 1);

					if (lessonSection.getItems() == null) {
						LessonLEIPlainImageItem lessonSectionItem = new LessonLEIPlainImageItem();
						lessonSectionItem.setImage(url);
						lessonSectionItem.setIndex(0);
						ArrayList<LessonSectionItem> lessonSectionItems = new ArrayList<LessonSectionItem>();
						lessonSectionItems.add(lessonSectionItem);
						lessonSection.setItems(lessonSectionItems);
					} else {
						LessonLEIPlainImageItem lessonSectionItem = new LessonLEIPlainImageItem();
						lessonSectionItem.setImage(url);
						ArrayList<LessonSectionItem> lessonSectionItems = lessonSection.getItems();
						lessonSectionItem.setIndex(lessonSectionItems.size());
						lessonSectionItems.add(lessonSectionItem);
					}
				} else {
					LogUtil.debug("Error when parsing image");
				}
			}

			else if (parentElementName != null && parentElementName.equals("item") && currentElementName != null
					&& currentElementName.equals("roleplay")) {

				// A roleplay adds one LessonLEIRolePlayItem with a cover image, a full video and
				// exactly two speakers; the name and picture lists hold speaker 1 at position 0
				// and speaker 2 at position 1, matching the zero-based speaker numbers computed
				// for dialogs in endElement.
				ArrayList<LessonSection> sections = mCurrentLesson.getSections();
				LessonSection lessonSection = sections.get(sections.size() - 1);

				ArrayList<LessonSectionItem> sectionItems = lessonSection.getItems();
				if (sectionItems == null) {
					sectionItems = new ArrayList<LessonSectionItem>();
					lessonSection.setItems(sectionItems);
				}

				LessonLEIRolePlayItem rolePlayItem = new LessonLEIRolePlayItem();

				String cover = attributes.getValue("starterImage");
				String video = attributes.getValue("fullVideofile");
				String speaker1Name = attributes.getValue("speaker1Name");
				String speaker2Name = attributes.getValue("speaker2Name");

				String speaker1Image = attributes.getValue("speaker1Picture");
				String speaker2Image = attributes.getValue("speaker2Picture");

				// String.format writes a missing attribute as the text null, so these paths are
				// built even when an attribute is absent.
				rolePlayItem.setCover(String.format("%s/image/%s", mCurrentLessonPath, cover));
				rolePlayItem.setVideo(String.format("%s/video/%s", mCurrentLessonPath, video));

				ArrayList<String> speakerNames = new ArrayList<String>();
				speakerNames.add(speaker1Name);
				speakerNames.add(speaker2Name);
				rolePlayItem.setSpeakerNames(speakerNames);

				ArrayList<String> speakerImages = new ArrayList<String>();
				speakerImages.add(String.format("%s/image/%s", mCurrentLessonPath, speaker1Image));
				speakerImages.add(String.format("%s/image/%s", mCurrentLessonPath, speaker2Image));
				rolePlayItem.setSpeakerImages(speakerImages);
				rolePlayItem.setIndex(sectionItems.size());

				sectionItems.add(rolePlayItem);
			}

			else if (parentElementName != null && parentElementName.equals("roleplay") && currentElementName != null
					&& currentElementName.equals("dialog")) {
				// A dialog adds an empty LessonLEIRolePlayDialog to the roleplay item last on the
				// page; its speaker, video, transcript, help scripts and duration come from child
				// elements in endElement.
				ArrayList<LessonSection> sections = mCurrentLesson.getSections();
				LessonSection lessonSection = sections.get(sections.size() - 1);

				ArrayList<LessonSectionItem> sectionItems = lessonSection.getItems();

				LessonLEIRolePlayItem rolePlayItem = (LessonLEIRolePlayItem) sectionItems.get(sectionItems.size() - 1);

				ArrayList<LessonLEIRolePlayDialog> rolePlayDialogs = rolePlayItem.getSpeakerDialogs();
				if (rolePlayDialogs == null) {
					rolePlayDialogs = new ArrayList<LessonLEIRolePlayDialog>();
					rolePlayItem.setSpeakerDialogs(rolePlayDialogs);
				}

				LessonLEIRolePlayDialog rolePlayDialog = new LessonLEIRolePlayDialog();
				rolePlayDialogs.add(rolePlayDialog);

			}

			else if (parentElementName != null && parentElementName.equals("item") && currentElementName != null
					&& currentElementName.equals("audiotext")) {
				// audiotext adds an empty LessonLEIAudioTextItem; each subaudiotext child then
				// appends one audio-and-text entry to it.
				ArrayList<LessonSection> sections = mCurrentLesson.getSections();
				LessonSection lessonSection = sections.get(sections.size() - 1);

				ArrayList<LessonSectionItem> sectionItems = lessonSection.getItems();
				if (sectionItems == null) {
					sectionItems = new ArrayList<LessonSectionItem>();
					lessonSection.setItems(sectionItems);
				}

				LessonLEIAudioTextItem audioTextItem = new LessonLEIAudioTextItem();
				audioTextItem.setIndex(sectionItems.size());

				sectionItems.add(audioTextItem);
			}

			else if (parentElementName != null && parentElementName.equals("audiotext") && currentElementName != null
					&& currentElementName.equals("subaudiotext")) {

				ArrayList<LessonSection> sections = mCurrentLesson.getSections();
				LessonSection lessonSection = sections.get(sections.size() - 1);

				ArrayList<LessonSectionItem> sectionItems = lessonSection.getItems();

				LessonLEIAudioTextItem audioTextItem = (LessonLEIAudioTextItem) sectionItems.get(sectionItems.size() - 1);

				ArrayList<LessonLEIAudioText> audioTexts = audioTextItem.getAudioTexts();
				if (audioTexts == null) {
					audioTexts = new ArrayList<LessonLEIAudioText>();
					audioTextItem.setAudioTexts(audioTexts);
				}

				// The audiofile attribute is cleaned and placed under the lesson audio folder; it
				// must be present, since clearnMediaPath calls indexOf on it.
				LessonLEIAudioText audioText = new LessonLEIAudioText();
				String audio = attributes.getValue("audiofile");
				audio = clearnMediaPath(audio);
				audioText.setAudio(String.format("%s/audio/%s", mCurrentLessonPath, audio));
				audioTexts.add(audioText);

				// Opening subaudiotext starts a fresh transcript buffer, so its text, with inline
				// markup, becomes the entry's text when it closes.
				if (mElementTranscriptCharacters != null) {
					mElementTranscriptCharacters.delete(0, mElementTranscriptCharacters.length());
				} else {
					mElementTranscriptCharacters = new StringBuffer();
				}
			}

			else if (parentElementName != null && parentElementName.equals("item") && currentElementName != null
					&& currentElementName.equals("audresp")) {
				ArrayList<LessonSection> sections = mCurrentLesson.getSections();
				LessonSection lessonSection = sections.get(sections.size() - 1);

				ArrayList<LessonSectionItem> sectionItems = lessonSection.getItems();
				// getIndex returns -1 when the attribute is absent, so a missing minutimes sets
				// the page's record count to 1; a present value must parse as an integer.
				if (attributes.getIndex("minutimes") != -1) {
					lessonSection.setRecordCount(Integer.valueOf(attributes.getValue("minutimes")));
				} else {
					lessonSection.setRecordCount(1);
				}

				if (sectionItems == null) {
					sectionItems = new ArrayList<LessonSectionItem>();
					lessonSection.setItems(sectionItems);
				}

				LessonLEIAudioResponseItem audioResponseItem = new LessonLEIAudioResponseItem();
				audioResponseItem.setIndex(sectionItems.size());

				sectionItems.add(audioResponseItem);
			}

			else if (parentElementName != null && parentElementName.equals("audresp") && currentElementName != null
					&& currentElementName.equals("audioresponse")) {
				// Each audioresponse adds a response to the LessonLEIAudioResponseItem last on the
				// page and copies its playback attribute as a string; direction, files, prototype
				// and type follow from its children.
				ArrayList<LessonSection> sections = mCurrentLesson.getSections();
				LessonSection lessonSection = sections.get(sections.size() - 1);

				ArrayList<LessonSectionItem> sectionItems = lessonSection.getItems();

				LessonLEIAudioResponseItem audioResponseItem = (LessonLEIAudioResponseItem) sectionItems.get(sectionItems.size() - 1);

				ArrayList<LessonLEIAudioResponse> audioResponses = audioResponseItem.getResponses();
				if (audioResponses == null) {
					audioResponses = new ArrayList<LessonLEIAudioResponse>();
					audioResponseItem.setResponses(audioResponses);
				}

				String playback = attributes.getValue("playback");
				LessonLEIAudioResponse audioResponse = new LessonLEIAudioResponse();
				audioResponse.setPlayback(playback);

				audioResponses.add(audioResponse);
			}

			else if (parentElementName != null && parentElementName.equals("item") && currentElementName != null
					&& currentElementName.equals("reading")) {
				// reading, f_text, and transcript or direction under f_video, f_audio or dialog
				// all start a fresh transcript buffer; the <b> written above for the tag itself is
				// cleared here, and endElement writes no </b> for these names.
				if (mElementTranscriptCharacters != null) {
					mElementTranscriptCharacters.delete(0, mElementTranscriptCharacters.length());
				} else {
					mElementTranscriptCharacters = new StringBuffer();
				}
			}

			else if (parentElementName != null && (parentElementName.equals("f_video")
					|| parentElementName.equals("f_audio") || parentElementName.equals("dialog"))
					&& currentElementName != null && currentElementName.equals("transcript")) {
				if (mElementTranscriptCharacters != null) {
					mElementTranscriptCharacters.delete(0, mElementTranscriptCharacters.length());
				} else {
					mElementTranscriptCharacters = new StringBuffer();
				}
			}

			else if (parentElementName != null && (parentElementName.equals("f_video")
					|| parentElementName.equals("f_audio") || parentElementName.equals("dialog"))
					&& currentElementName != null && currentElementName.equals("direction")) {
				if (mElementTranscriptCharacters != null) {
					mElementTranscriptCharacters.delete(0, mElementTranscriptCharacters.length());
				} else {
					mElementTranscriptCharacters = new StringBuffer();
				}
			} else if (parentElementName != null && parentElementName.equals("item") && currentElementName != null
					&& currentElementName.equals("f_text")) {
				if (mElementTranscriptCharacters != null) {
					mElementTranscriptCharacters.delete(0, mElementTranscriptCharacters.length());
				} else {
					mElementTranscriptCharacters = new StringBuffer();
				}
			}
		}

		else if (mParseStep == COURSE_PARSER_TYPE_GLOSSARY) {
			// In the glossary step every glossary element appends an empty Glossary; its word and
			// meaning children fill the last entry in endElement.
			if (currentElementName != null && currentElementName.equals("glossary")) {
				if (mCourse.getGlossaries() == null) {
					Glossary glossary = new Glossary();
					ArrayList<Glossary> glossaries = new ArrayList<Glossary>();
					glossaries.add(glossary);
					mCourse.setGlossaries(glossaries);
				} else {
					Glossary glossary = new Glossary();
					ArrayList<Glossary> glossaries = mCourse.getGlossaries();
					glossaries.add(glossary);
				}
			}
		}

		else if (mParseStep == COURSE_PARSER_TYPE_TEST) {
			// In the test step each item under items becomes its own TestSection holding one
			// option item, with a fixed title and an index equal to its position.
			if (parentElementName != null && parentElementName.equals("items") && currentElementName != null
					&& currentElementName.equals("item")) {
				if (mCourse.getTestSections() == null) {
					TestSection testSection = new TestSection();
					testSection.setTitle("课程测试");
					testSection.setIndex(0);
					TestSectionOptionItem testSectionItem = new TestSectionOptionItem();
					ArrayList<TestSectionItem> testSectionItems = new ArrayList<TestSectionItem>();
					testSectionItems.add(testSectionItem);
					testSection.setItems(testSectionItems);
					ArrayList<TestSection> testSections = new ArrayList<TestSection>();
					testSections.add(testSection);
					mCourse.setTestSections(testSections);
				} else {
					TestSection testSection = new TestSection();
					testSection.setTitle("课程测试");
					testSection.setIndex(mCourse.getTestSections().size());
					TestSectionOptionItem testSectionItem = new TestSectionOptionItem();
					ArrayList<TestSectionItem> testSectionItems = new ArrayList<TestSectionItem>();
					testSectionItems.add(testSectionItem);
					testSection.setItems(testSectionItems);
					ArrayList<TestSection> testSections = mCourse.getTestSections();
					testSections.add(testSection);
				}
			}

			else if (parentElementName != null && parentElementName.equals("item")
					&& currentElementName.equals("option")) {
				// A test option records media only when both imagefile and audiofile are present;
				// otherwise the method returns after the push, and the option text is still
				// collected by endElement. Paths are relative to the course root that parseCourse
				// sets for this step.
				String image = attributes.getValue("imagefile");
				String audio = attributes.getValue("audiofile");

				if (image != null && image.length() > 0)
					image = String.format("%s/image/%s", mCurrentLessonPath, image);

				if (audio != null && audio.length() > 0)
					audio = String.format("%s/audio/%s", mCurrentLessonPath, audio);

				if (image == null || audio == null)
					return;

				ArrayList<TestSection> sections = mCourse.getTestSections();
				TestSection testSection = sections.get(sections.size() - 1);

				ArrayList<TestSectionItem> sectionItems = testSection.getItems();

				TestSectionOptionItem optionItem = (TestSectionOptionItem) sectionItems.get((sectionItems.size() - 1));

				if (image != null) {
					ArrayList<String> images = optionItem.getImages();
					if (images == null) {
						images = new ArrayList<String>();
						images.add(image);
						optionItem.setImages(images);
					} else {
						images.add(image);
					}
				}

				if (audio != null) {
					ArrayList<String> audios = optionItem.getAudios();
					if (audios == null) {
						audios = new ArrayList<String>();
						audios.add(audio);
						optionItem.setAudios(audios);
					} else {
						audios.add(audio);
					}
				}
			}
		}

	}

	/**
	 * Closes an element: finishes inline markup, then, if the element collected any text, stores
	 * that text in the object its start created, chosen by mParseStep and the tag and parent
	 * names, and finally pops the tag. An element with empty text skips all storing, including the
	 * branches that consume and clear the transcript buffer.
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		// Closing s or i echoes the matching end tag; like the start, this needs an open
		// transcript buffer.
		if (localName.equals("s") || localName.equals("i")) {
			mElementTranscriptCharacters.append("</" + localName + ">");
		} else if (mParseStep == COURSE_PARSER_TYPE_CONTENT) {
			// Closing a lesson glossary tag wraps the word in <u> with a space on each side and
			// appends it to the enclosing element's text and, when open, to the transcript buffer;
			// "see <glossary>NPV</glossary> now" becomes "see  <u>NPV</u>  now". It returns before
			// the pop because the start did not push.
			if (localName.equals("glossary")) {
				mGlossaryElement = false;
				if (mElementGlossary.length() > 0) {
					mElementCharacters.append(" <u>");
					mElementCharacters.append(mElementGlossary);
					mElementCharacters.append("</u> ");

					if (mElementTranscriptCharacters != null) {
						mElementTranscriptCharacters.append(" <u>");
						mElementTranscriptCharacters.append(mElementGlossary);
						mElementTranscriptCharacters.append("</u> ");
					}
				}
				mElementGlossary.delete(0, mElementGlossary.length());
				return;
			} else if (mElementTranscriptCharacters != null && !localName.equals("transcript")
					&& !localName.equals("subaudiotext") && !localName.equals("reading")
					&& !localName.equals("f_text") && !localName.equals("direction")) {
				mElementTranscriptCharacters.append("</b>");

			}
		}
		// Only elements with collected text are stored. Whitespace between child tags counts as
		// text here, because characters() appends every chunk it receives.
		if (mElementCharacters.length() > 0) {

			String currentElementName = mElementArray.get(mElementArray.size() - 1);
			String parentElementName = null;
			if (mElementArray.size() > 1) {
				parentElementName = mElementArray.get(mElementArray.size() - 2);
			}

			// In menu.xml, children of course set course fields, and a title that is the fifth
			// entry on the stack with an item parent creates the next lesson.
			if (mParseStep == COURSE_PARSER_TYPE_MENU) {
				if (parentElementName != null && parentElementName.equals("course")) {
					if (currentElementName.equals("title")) {
						mCourse.setTitle(mElementCharacters.toString());
					} else if (currentElementName.equals("type")) {
						mCourse.setType(mElementCharacters.toString());
					} else if (currentElementName.equals("validity")) {
						// validity, minratio and passmark go through Integer.valueOf, so
						// non-numeric text throws out of the menu parse.
						mCourse.setValidity(Integer.valueOf(mElementCharacters.toString()));
					} else if (currentElementName.equals("mintime")) {
						// mintime值获取不正常时，除去其余字符
						try {
							// mintime falls back to keeping only its digits, so "45 min" becomes
							// 45. Text with no digits at all still throws, from Integer.valueOf on
							// an empty string.
							mCourse.setMintime(Integer.valueOf(mElementCharacters.toString()));
						} catch (NumberFormatException e) {
							errorLog(e);
							String mintimeString = mElementCharacters.toString();
							StringBuffer mintime = new StringBuffer();
							for (int i = 0; i < mintimeString.length(); i++) {
								char mintimeChar = mintimeString.charAt(i);
								if (mintimeChar >= '0' && mintimeChar <= '9') {
									mintime.append(mintimeChar);
								}
							}
							mCourse.setMintime(Integer.valueOf(mintime.toString()));
						}
					} else if (currentElementName.equals("minratio")) {
						mCourse.setMinratio(Integer.valueOf(mElementCharacters.toString()));
					} else if (currentElementName.equals("passmark")) {
						mCourse.setPassmark(Integer.valueOf(mElementCharacters.toString()));
					} else if (currentElementName.equals("intro")) {
						mCourse.setIntroduction(mElementCharacters.toString());
					} else if (currentElementName.equals("lo")) {
						mCourse.setObjective(mElementCharacters.toString());
					}
				} else if (parentElementName != null && parentElementName.equals("item") && mElementArray.size() == 5
						&& currentElementName.equals("title")) {
					// Lessons are numbered in menu order from 0 and the id is course id, dash,
					// number; the third lesson of course C9 gets id C9-2, and parseCourse later
					// reads folder lesson-03 for it.
					int lessonIndex = mCourse.getLessons() == null ? 0 : mCourse.getLessons().size();
					Lesson lesson = new Lesson();
					lesson.setId(String.format("%s-%d", mCourse.getId(), lessonIndex));
					lesson.setTitle(mElementCharacters.toString());
					lesson.setIndex(lessonIndex);
					if (mCourse.getLessons() == null) {
						ArrayList<Lesson> lessons = new ArrayList<Lesson>();
						lessons.add(lesson);
						mCourse.setLessons(lessons);
					} else {
						ArrayList<Lesson> lessons = mCourse.getLessons();
						lessons.add(lesson);
					}
				}
			}

			else if (mParseStep == COURSE_PARSER_TYPE_CONTENT) {
				// Text children of a lesson item fill the current page, that is the last section
				// of mCurrentLesson.
				if (parentElementName != null && parentElementName.equals("item")) {

					if (currentElementName.equals("para_text")) {
						ArrayList<LessonSection> lessonSections = mCurrentLesson.getSections();
						LessonSection lessonSection = lessonSections.get(lessonSections.size() - 1);

						if (lessonSection.getItems() == null) {
							LessonPlainTextItem lessonSectionItem = new LessonPlainTextItem();
							lessonSectionItem.setText(mElementCharacters.toString());
							lessonSectionItem.setIndex(0);
							ArrayList<LessonSectionItem> lessonSectionItems = new ArrayList<LessonSectionItem>();
							lessonSectionItems.add(lessonSectionItem);
							lessonSection.setItems(lessonSectionItems);
						} else {
							LessonPlainTextItem lessonSectionItem = new LessonPlainTextItem();
							lessonSectionItem.setText(mElementCharacters.toString());
							ArrayList<LessonSectionItem> lessonSectionItems = lessonSection.getItems();
							lessonSectionItem.setIndex(lessonSectionItems.size());
							lessonSectionItems.add(lessonSectionItem);
						}
					}

					else if (currentElementName.equals("para_li")) {
						ArrayList<LessonSection> lessonSections = mCurrentLesson.getSections();
						LessonSection lessonSection = lessonSections.get(lessonSections.size() - 1);

						// A list paragraph is split on the bullet character; each piece goes
						// through clearnMediaPath, is trimmed, dropped if empty and prefixed with
						// a bullet and a space. "• A • B" gives the list ["• A", "• B"], the empty
						// piece before the first bullet being dropped.
						String components[] = mElementCharacters.toString().split("•");
						ArrayList<String> list = new ArrayList<String>();
						for (int i = 0; i < components.length; i++) {
							String listString = clearnMediaPath(components[i]);
							listString = listString.trim();
							if (listString.length() > 0) {
								listString = "• " + listString;
								list.add(listString);
							}
						}

						// The list is attached to the page's last item when its getType() returns
						// 1, and that item is then cast to LessonPlainTextItem; otherwise an empty
						// LessonPlainTextItem is appended to carry it. On a page without items an
						// empty one is created as well.
						if (lessonSection.getItems() == null) {
							LessonPlainTextItem lessonSectionItem = new LessonPlainTextItem();
							lessonSectionItem.setText("");
							ArrayList<LessonSectionItem> lessonSectionItems = new ArrayList<LessonSectionItem>();
							lessonSectionItem.setIndex(0);
							lessonSectionItems.add(lessonSectionItem);
							lessonSection.setItems(lessonSectionItems);
						} else {
							ArrayList<LessonSectionItem> lessonSectionItems = lessonSection.getItems();
							LessonSectionItem lessonSectionItem = lessonSectionItems.get(lessonSectionItems.size() - 1);
							if (lessonSectionItem.getType() != 1) {
								LessonPlainTextItem plainTextItem = new LessonPlainTextItem();
								plainTextItem.setText("");
								plainTextItem.setIndex(lessonSectionItems.size());
								lessonSectionItems.add(plainTextItem);
							}
						}

						ArrayList<LessonSectionItem> lessonSectionItems = lessonSection.getItems();
						LessonPlainTextItem lessonSectionItem = (LessonPlainTextItem) lessonSectionItems
								.get(lessonSectionItems.size() - 1);
						lessonSectionItem.setList(list);
					}

					else if (currentElementName.equals("diduknow")) {
						ArrayList<LessonSection> lessonSections = mCurrentLesson.getSections();
						LessonSection lessonSection = lessonSections.get(lessonSections.size() - 1);
						if (lessonSection.getItems() == null) {
							LessonDidYouKnowTextItem lessonSectionItem = new LessonDidYouKnowTextItem();
							lessonSectionItem.setText(mElementCharacters.toString());
							lessonSectionItem.setIndex(0);
							ArrayList<LessonSectionItem> lessonSectionItems = new ArrayList<LessonSectionItem>();
							lessonSectionItems.add(lessonSectionItem);
							lessonSection.setItems(lessonSectionItems);
						} else {
							LessonDidYouKnowTextItem lessonSectionItem = new LessonDidYouKnowTextItem();
							lessonSectionItem.setText(mElementCharacters.toString());
							ArrayList<LessonSectionItem> lessonSectionItems = lessonSection.getItems();
							lessonSectionItem.setIndex(lessonSectionItems.size());
							lessonSectionItems.add(lessonSectionItem);
						}
					}

					else if (currentElementName.equals("example")) {
						ArrayList<LessonSection> lessonSections = mCurrentLesson.getSections();
						LessonSection lessonSection = lessonSections.get(lessonSections.size() - 1);
						if (lessonSection.getItems() == null) {
							LessonExampleTextItem lessonSectionItem = new LessonExampleTextItem();
							lessonSectionItem.setText(mElementCharacters.toString());
							lessonSectionItem.setIndex(0);
							ArrayList<LessonSectionItem> lessonSectionItems = new ArrayList<LessonSectionItem>();
							lessonSectionItems.add(lessonSectionItem);
							lessonSection.setItems(lessonSectionItems);
						} else {
							LessonExampleTextItem lessonSectionItem = new LessonExampleTextItem();
							lessonSectionItem.setText(mElementCharacters.toString());
							ArrayList<LessonSectionItem> lessonSectionItems = lessonSection.getItems();
							lessonSectionItem.setIndex(lessonSectionItems.size());
							lessonSectionItems.add(lessonSectionItem);
						}
					}

					else if (currentElementName.equals("remember")) {
						ArrayList<LessonSection> lessonSections = mCurrentLesson.getSections();
						LessonSection lessonSection = lessonSections.get(lessonSections.size() - 1);
						if (lessonSection.getItems() == null) {
							LessonRememberTextItem lessonSectionItem = new LessonRememberTextItem();
							lessonSectionItem.setText(mElementCharacters.toString());
							lessonSectionItem.setIndex(0);
							ArrayList<LessonSectionItem> lessonSectionItems = new ArrayList<LessonSectionItem>();
							lessonSectionItems.add(lessonSectionItem);
							lessonSection.setItems(lessonSectionItems);
						} else {
							LessonRememberTextItem lessonSectionItem = new LessonRememberTextItem();
							lessonSectionItem.setText(mElementCharacters.toString());
							ArrayList<LessonSectionItem> lessonSectionItems = lessonSection.getItems();
							lessonSectionItem.setIndex(lessonSectionItems.size());
							lessonSectionItems.add(lessonSectionItem);
						}
					}

					else if (currentElementName.equals("important")) {
						ArrayList<LessonSection> lessonSections = mCurrentLesson.getSections();
						LessonSection lessonSection = lessonSections.get(lessonSections.size() - 1);
						if (lessonSection.getItems() == null) {
							LessonImportantTextItem lessonSectionItem = new LessonImportantTextItem();
							lessonSectionItem.setText(mElementCharacters.toString());
							lessonSectionItem.setIndex(0);
							ArrayList<LessonSectionItem> lessonSectionItems = new ArrayList<LessonSectionItem>();
							lessonSectionItems.add(lessonSectionItem);
							lessonSection.setItems(lessonSectionItems);
						} else {
							LessonImportantTextItem lessonSectionItem = new LessonImportantTextItem();
							lessonSectionItem.setText(mElementCharacters.toString());
							ArrayList<LessonSectionItem> lessonSectionItems = lessonSection.getItems();
							lessonSectionItem.setIndex(lessonSectionItems.size());
							lessonSectionItems.add(lessonSectionItem);
						}
					}

					else if (currentElementName.equals("question")) {
						// question, option, answer and feedback write into the option test item
						// created with the page for B and C types, taken as the page's last item;
						// the cast fails when the page's last item is of another kind.
						ArrayList<LessonSection> lessonSections = mCurrentLesson.getSections();
						LessonSection lessonSection = lessonSections.get(lessonSections.size() - 1);
						ArrayList<LessonSectionItem> lessonSectionItems = lessonSection.getItems();
						LessonOptionTestItem lessonSectionItem = (LessonOptionTestItem) lessonSectionItems
								.get(lessonSectionItems.size() - 1);
						lessonSectionItem.setQuestion(mElementCharacters.toString());
					}

					else if (currentElementName.equals("option")) {
						ArrayList<LessonSection> lessonSections = mCurrentLesson.getSections();
						LessonSection lessonSection = lessonSections.get(lessonSections.size() - 1);
						ArrayList<LessonSectionItem> lessonSectionItems = lessonSection.getItems();
						LessonOptionTestItem lessonSectionItem = (LessonOptionTestItem) lessonSectionItems
								.get(lessonSectionItems.size() - 1);
						if (lessonSectionItem.getOptions() == null) {
							ArrayList<String> options = new ArrayList<String>();
							options.add(mElementCharacters.toString());
							lessonSectionItem.setOptions(options);
						} else {
							ArrayList<String> options = lessonSectionItem.getOptions();
							options.add(mElementCharacters.toString());
						}
					}

					else if (currentElementName.equals("answer")) {
						ArrayList<LessonSection> lessonSections = mCurrentLesson.getSections();
						LessonSection lessonSection = lessonSections.get(lessonSections.size() - 1);
						ArrayList<LessonSectionItem> lessonSectionItems = lessonSection.getItems();
						LessonOptionTestItem lessonSectionItem = (LessonOptionTestItem) lessonSectionItems
								.get(lessonSectionItems.size() - 1);
						// Answers are comma-separated numbers stored in ascending order, so "3,1"
						// gives [1, 3]. Integer.valueOf does not trim, so "3, 1" stores only [3]
						// and logs the failing " 1".
						ArrayList<Integer> answers = new ArrayList<Integer>();
						String rawAnswers[] = mElementCharacters.toString().split(",");
						for (String rawAnswer : rawAnswers) {
							try {
								answers.add(Integer.valueOf(rawAnswer));
							} catch (NumberFormatException exceoption) {
								errorLog(exceoption);
								exceoption.printStackTrace();
							}
						}
						Collections.sort(answers, new Comparator<Integer>() {
							@Override
							public int compare(Integer obj1, Integer obj2) {
								return obj1.compareTo(obj2);
							}
						});
						lessonSectionItem.setAnswers(answers);
					}

					else if (currentElementName.equals("feedback")) {
						ArrayList<LessonSection> lessonSections = mCurrentLesson.getSections();
						LessonSection lessonSection = lessonSections.get(lessonSections.size() - 1);
						ArrayList<LessonSectionItem> lessonSectionItems = lessonSection.getItems();
						LessonOptionTestItem lessonSectionItem = (LessonOptionTestItem) lessonSectionItems
								.get(lessonSectionItems.size() - 1);
						lessonSectionItem.setFeedback(mElementCharacters.toString());
					}

					else if (currentElementName.equals("note")) {
						// note and statement write into the statement test item created with a D
						// page; each statement element appends one entry in document order.
						ArrayList<LessonSection> lessonSections = mCurrentLesson.getSections();
						LessonSection lessonSection = lessonSections.get(lessonSections.size() - 1);
						ArrayList<LessonSectionItem> lessonSectionItems = lessonSection.getItems();
						LessonStatementTestItem lessonSectionItem = (LessonStatementTestItem) lessonSectionItems
								.get(lessonSectionItems.size() - 1);
						lessonSectionItem.setNote(mElementCharacters.toString());
					}

					else if (currentElementName.equals("statement")) {
						ArrayList<LessonSection> lessonSections = mCurrentLesson.getSections();
						LessonSection lessonSection = lessonSections.get(lessonSections.size() - 1);
						ArrayList<LessonSectionItem> lessonSectionItems = lessonSection.getItems();
						LessonStatementTestItem lessonSectionItem = (LessonStatementTestItem) lessonSectionItems
								.get(lessonSectionItems.size() - 1);
						if (lessonSectionItem.getStatements() == null) {
							ArrayList<String> statements = new ArrayList<String>();
							statements.add(mElementCharacters.toString());
							lessonSectionItem.setStatements(statements);
						} else {
							ArrayList<String> statements = lessonSectionItem.getStatements();
							statements.add(mElementCharacters.toString());
						}
					}

					else if (currentElementName.equals("f_text")) {
						// f_text and reading store the transcript buffer instead of the plain
						// text, so nested markup and text before child tags are kept; reading also
						// strips edge tabs and newlines and the indentation after line breaks.
						// Setting the buffer to null afterwards ends collection.
						ArrayList<LessonSection> lessonSections = mCurrentLesson.getSections();
						LessonSection lessonSection = lessonSections.get(lessonSections.size() - 1);

						if (lessonSection.getItems() == null) {
							LessonLEIPlainTextItem lessonSectionItem = new LessonLEIPlainTextItem();
							lessonSectionItem.setText(mElementTranscriptCharacters.toString());
							lessonSectionItem.setIndex(0);
							ArrayList<LessonSectionItem> lessonSectionItems = new ArrayList<LessonSectionItem>();
							lessonSectionItems.add(lessonSectionItem);
							lessonSection.setItems(lessonSectionItems);
						} else {
							LessonLEIPlainTextItem lessonSectionItem = new LessonLEIPlainTextItem();
							lessonSectionItem.setText(mElementTranscriptCharacters.toString());
							ArrayList<LessonSectionItem> lessonSectionItems = lessonSection.getItems();
							lessonSectionItem.setIndex(lessonSectionItems.size());
							lessonSectionItems.add(lessonSectionItem);
						}

						mElementTranscriptCharacters = null;
					}

					else if (currentElementName.equals("reading")) {
						ArrayList<LessonSection> lessonSections = mCurrentLesson.getSections();
						LessonSection lessonSection = lessonSections.get(lessonSections.size() - 1);

						if (lessonSection.getItems() == null) {
							LessonLEIReadingItem lessonSectionItem = new LessonLEIReadingItem();
							lessonSectionItem.setText(cleanTranscriptCharacters(mElementTranscriptCharacters
									.toString()).trim());
							lessonSectionItem.setIndex(0);
							ArrayList<LessonSectionItem> lessonSectionItems = new ArrayList<LessonSectionItem>();
							lessonSectionItems.add(lessonSectionItem);
							lessonSection.setItems(lessonSectionItems);
						} else {
							LessonLEIReadingItem lessonSectionItem = new LessonLEIReadingItem();
							lessonSectionItem.setText(cleanTranscriptCharacters(mElementTranscriptCharacters
									.toString()).trim());
							ArrayList<LessonSectionItem> lessonSectionItems = lessonSection.getItems();
							lessonSectionItem.setIndex(lessonSectionItems.size());
							lessonSectionItems.add(lessonSectionItem);
						}

						mElementTranscriptCharacters = null;
					}
				}

				else if (parentElementName != null && parentElementName.equals("thinkaboutit")) {
					// Under thinkaboutit both title and question set the same text, so whichever
					// closes last is kept; answer sets the answer.
					if (currentElementName.equals("title") || currentElementName.equals("question")) {
						ArrayList<LessonSection> lessonSections = mCurrentLesson.getSections();
						ArrayList<LessonSectionItem> lessonSectionItems = lessonSections
								.get(lessonSections.size() - 1).getItems();
						LessonThinkTextItem lessonThinkTextItem = (LessonThinkTextItem) lessonSectionItems
								.get(lessonSectionItems.size() - 1);
						lessonThinkTextItem.setText(mElementCharacters.toString());
					} else if (currentElementName.equals("answer")) {
						ArrayList<LessonSection> lessonSections = mCurrentLesson.getSections();
						ArrayList<LessonSectionItem> lessonSectionItems = lessonSections
								.get(lessonSections.size() - 1).getItems();
						LessonThinkTextItem lessonThinkTextItem = (LessonThinkTextItem) lessonSectionItems
								.get(lessonSectionItems.size() - 1);
						lessonThinkTextItem.setAnswer(mElementCharacters.toString());
					}
				}

				else if (parentElementName != null && parentElementName.equals("f_audio")) {
					// Children of f_audio fill the audio item last on the page: direction from the
					// transcript buffer, audiopost as a cover under the image folder, audiofile
					// under the audio folder, and transcript cleaned and trimmed. Only transcript
					// sets the buffer to null; after direction it stays open and keeps collecting
					// until another container tag empties it.
					ArrayList<LessonSection> lessonSections = mCurrentLesson.getSections();
					ArrayList<LessonSectionItem> lessonSectionItems = lessonSections
							.get(lessonSections.size() - 1).getItems();
					LessonLEIAudioItem lessonLEIAudioItem = (LessonLEIAudioItem) lessonSectionItems
							.get(lessonSectionItems.size() - 1);

					if (currentElementName.equals("direction")) {
						lessonLEIAudioItem.setDirection(mElementTranscriptCharacters.toString());
					} else if (currentElementName.equals("audiopost")) {
						String cover = mElementCharacters.toString();
						cover = clearnMediaPath(cover);
						lessonLEIAudioItem.setCover(String.format("%s/image/%s", mCurrentLessonPath, cover));
					} else if (currentElementName.equals("audiofile")) {
						String audio = mElementCharacters.toString();
						audio = clearnMediaPath(audio);
						lessonLEIAudioItem.setAudio(String.format("%s/audio/%s", mCurrentLessonPath, audio));
					} else if (currentElementName.equals("transcript")) {
						String transcript = cleanTranscriptCharacters(mElementTranscriptCharacters.toString()).trim();
						lessonLEIAudioItem.setTranscript(transcript);
						mElementTranscriptCharacters = null;
					}
				}

				else if (parentElementName != null && parentElementName.equals("f_video")) {
					// f_video mirrors f_audio, with videopost as the cover under the image folder
					// and videofile under the video folder.
					ArrayList<LessonSection> lessonSections = mCurrentLesson.getSections();
					ArrayList<LessonSectionItem> lessonSectionItems = lessonSections
							.get(lessonSections.size() - 1).getItems();
					LessonLEIVideoItem lessonLEIVideoItem = (LessonLEIVideoItem) lessonSectionItems
							.get(lessonSectionItems.size() - 1);

					if (currentElementName.equals("direction")) {
						lessonLEIVideoItem.setDirection(mElementTranscriptCharacters.toString());
					} else if (currentElementName.equals("videopost")) {
						String cover = mElementCharacters.toString();
						cover = clearnMediaPath(cover);
						lessonLEIVideoItem.setCover(String.format("%s/image/%s", mCurrentLessonPath, cover));
					} else if (currentElementName.equals("videofile")) {
						String video = mElementCharacters.toString();
						video = clearnMediaPath(video);
						lessonLEIVideoItem.setVideo(String.format("%s/video/%s", mCurrentLessonPath, video));
					} else if (currentElementName.equals("transcript")) {
						String transcript = cleanTranscriptCharacters(mElementTranscriptCharacters.toString()).trim();
						lessonLEIVideoItem.setTranscript(transcript);
						mElementTranscriptCharacters = null;
					}
				}

				else if (parentElementName != null && parentElementName.equals("exer")) {
					// Children of exer fill the last question of the page's last practice item.
					ArrayList<LessonSection> lessonSections = mCurrentLesson.getSections();
					ArrayList<LessonSectionItem> lessonSectionItems = lessonSections
							.get(lessonSections.size() - 1).getItems();
					ArrayList<LessonLEIPracticeQuestion> lessonLEIPracticeQuestions = ((LessonLEIPracticeItem) lessonSectionItems
							.get(lessonSectionItems.size() - 1)).getQuestions();
					LessonLEIPracticeQuestion lessonLEIPracticeQuestion = lessonLEIPracticeQuestions
							.get(lessonLEIPracticeQuestions.size() - 1);
					if (currentElementName.equals("question")) {
						lessonLEIPracticeQuestion.setQuestion(mElementCharacters.toString());
					} else if (currentElementName.equals("option")) {
						ArrayList<String> options = lessonLEIPracticeQuestion.getOptions();
						if (options == null) {
							options = new ArrayList<String>();
							options.add(mElementCharacters.toString());
							lessonLEIPracticeQuestion.setOptions(options);
						} else {
							options.add(mElementCharacters.toString());
						}
					} else if (currentElementName.equals("answer")) {
						// How answer text is stored depends on the number set from the exer type:
						// 5 and 3 append the raw text to the string answers, so several answer
						// elements accumulate; 4 splits on semicolons, "T;F" adding "T" and "F";
						// any other type parses comma-separated integers, skipping blank pieces
						// and sorting, so "2,,1" gives [1, 2].
						if (lessonLEIPracticeQuestion.getType() == 5) {
							ArrayList<String> answers = lessonLEIPracticeQuestion.getNewAnswers();
							if (answers == null) {
								answers = new ArrayList<String>();
							}
							String rawAnswer = mElementCharacters.toString();
							answers.add(rawAnswer);
							lessonLEIPracticeQuestion.setNewAnswers(answers);
						} else if (lessonLEIPracticeQuestion.getType() == 3) {
							ArrayList<String> answers = lessonLEIPracticeQuestion.getNewAnswers();
							if (answers == null) {
								answers = new ArrayList<String>();
							}
							String rawAnswer = mElementCharacters.toString();
							answers.add(rawAnswer);
							lessonLEIPracticeQuestion.setNewAnswers(answers);
						} else if (lessonLEIPracticeQuestion.getType() == 4) {
							ArrayList<String> answers = lessonLEIPracticeQuestion.getNewAnswers();
							if (answers == null) {
								answers = new ArrayList<String>();
							}
							String rawAnswer[] = mElementCharacters.toString().split(";");
							for (int i = 0; i < rawAnswer.length; i++) {
								answers.add(rawAnswer[i]);
							}
							lessonLEIPracticeQuestion.setNewAnswers(answers);
						} else {
							ArrayList<Integer> answers = new ArrayList<Integer>();
							String rawAnswers[] = mElementCharacters.toString().split(",");
							for (String rawAnswer : rawAnswers) {
								try {
									if (!rawAnswer.trim().equals("")) {
										answers.add(Integer.valueOf(rawAnswer));
									}
								} catch (NumberFormatException exceoption) {
									errorLog(exceoption);
									exceoption.printStackTrace();
								}
							}
							Collections.sort(answers, new Comparator<Integer>() {
								@Override
								public int compare(Integer obj1, Integer obj2) {
									return obj1.compareTo(obj2);
								}
							});
							lessonLEIPracticeQuestion.setAnswers(answers);
						}
					}
				}

				/*
				 * 没有option文本的纯图片列表，用空字符串补全option列表
				 */
				else if (parentElementName != null && parentElementName.equals("practice")
						&& currentElementName != null && currentElementName.equals("exer")) {
					// Runs when exer closes with non-empty text, which here is the last child's
					// text plus trailing whitespace. With three images and no option text, options
					// becomes three empty strings, keeping options and images aligned by position.
					ArrayList<LessonSection> lessonSections = mCurrentLesson.getSections();
					ArrayList<LessonSectionItem> lessonSectionItems = lessonSections
							.get(lessonSections.size() - 1).getItems();
					ArrayList<LessonLEIPracticeQuestion> lessonLEIPracticeQuestions = ((LessonLEIPracticeItem) lessonSectionItems
							.get(lessonSectionItems.size() - 1)).getQuestions();
					LessonLEIPracticeQuestion lessonLEIPracticeQuestion = lessonLEIPracticeQuestions
							.get(lessonLEIPracticeQuestions.size() - 1);
					ArrayList<String> options = lessonLEIPracticeQuestion.getOptions();
					ArrayList<String> images = lessonLEIPracticeQuestion.getImages();
					if (null == options && null != images) {
						ArrayList<String> emptyOptions = new ArrayList<String>();
						for (int i = 0; i < images.size(); i++) {
							emptyOptions.add("");
						}
						lessonLEIPracticeQuestion.setOptions(emptyOptions);
					}
				}

				else if (parentElementName != null && parentElementName.equals("dialog")) {
					// Children of dialog fill the last dialog of the roleplay item last on the
					// page.
					ArrayList<LessonSection> lessonSections = mCurrentLesson.getSections();
					ArrayList<LessonSectionItem> lessonSectionItems = lessonSections
							.get(lessonSections.size() - 1).getItems();
					ArrayList<LessonLEIRolePlayDialog> lessonLEIRolePlayDialogs = ((LessonLEIRolePlayItem) lessonSectionItems
							.get(lessonSectionItems.size() - 1)).getSpeakerDialogs();
					LessonLEIRolePlayDialog lessonLEIRolePlayDialog = lessonLEIRolePlayDialogs
							.get(lessonLEIRolePlayDialogs.size() - 1);

					if (currentElementName.equals("speakernum")) {
						// speakernum is one-based in the file and stored zero-based, so "2"
						// selects position 1 in the speaker lists.
						lessonLEIRolePlayDialog.setSpeaker(Integer.valueOf(mElementCharacters.toString()) - 1);
					} else if (currentElementName.equals("videofile")) {
						String video = mElementCharacters.toString();
						video = clearnMediaPath(video);
						lessonLEIRolePlayDialog.setVideo(String.format("%s/video/%s", mCurrentLessonPath, video));
					} else if (currentElementName.equals("transcript")) {
						String transcript = cleanTranscriptCharacters(mElementTranscriptCharacters.toString()).trim();
						lessonLEIRolePlayDialog.setTranscript(transcript);
						mElementTranscriptCharacters = null;
					} else if (currentElementName.equals("noblanks") || currentElementName.equals("withblanks")) {
						// noblanks and withblanks both append to one help script list in document
						// order.
						ArrayList<String> helpscripts = lessonLEIRolePlayDialog.getHelpscripts();
						if (helpscripts == null) {
							helpscripts = new ArrayList<String>();
							lessonLEIRolePlayDialog.setHelpscripts(helpscripts);
						}

						helpscripts.add(mElementCharacters.toString());
					} else if (currentElementName.equals("seconds")) {
						// seconds is stored minus one, so "10" gives a duration of 9.
						lessonLEIRolePlayDialog.setDuration(Integer.valueOf(mElementCharacters.toString()) - 1);
					}
				}

				else if (parentElementName != null && parentElementName.equals("audiotext")
						&& currentElementName != null && currentElementName.equals("subaudiotext")) {
					// subaudiotext stores its transcript buffer, cleaned and trimmed, as the text
					// of the last audio text entry, then ends collection.
					ArrayList<LessonSection> lessonSections = mCurrentLesson.getSections();
					ArrayList<LessonSectionItem> lessonSectionItems = lessonSections
							.get(lessonSections.size() - 1).getItems();
					ArrayList<LessonLEIAudioText> lessonLEIAudioTexts = ((LessonLEIAudioTextItem) lessonSectionItems
							.get(lessonSectionItems.size() - 1)).getAudioTexts();
					LessonLEIAudioText lessonLEIAudioText = lessonLEIAudioTexts.get(lessonLEIAudioTexts.size() - 1);
					String text = cleanTranscriptCharacters(mElementTranscriptCharacters.toString()).trim();
					lessonLEIAudioText.setText(text);
					mElementTranscriptCharacters = null;
				}

				else if (parentElementName != null && parentElementName.equals("audioresponse")) {
					// Children of audioresponse fill the last response of the page's audio
					// response item.
					ArrayList<LessonSection> lessonSections = mCurrentLesson.getSections();
					ArrayList<LessonSectionItem> lessonSectionItems = lessonSections
							.get(lessonSections.size() - 1).getItems();
					ArrayList<LessonLEIAudioResponse> lessonLEIAudioResponses = ((LessonLEIAudioResponseItem) lessonSectionItems
							.get(lessonSectionItems.size() - 1)).getResponses();
					LessonLEIAudioResponse lessonLEIAudioResponse = lessonLEIAudioResponses
							.get(lessonLEIAudioResponses.size() - 1);
					if (currentElementName.equals("direction")) {
						lessonLEIAudioResponse.setText(mElementCharacters.toString());
					} else if (currentElementName.equals("audiofile")) {
						String audio = mElementCharacters.toString();
						audio = clearnMediaPath(audio);
						lessonLEIAudioResponse.setAudio(String.format("%s/audio/%s", mCurrentLessonPath, audio));
					} else if (currentElementName.equals("model")) {
						String model = mElementCharacters.toString();
						model = clearnMediaPath(model);
						lessonLEIAudioResponse.setModel(String.format("%s/audio/%s", mCurrentLessonPath, model));
					} else if (currentElementName.equals("prototype")) {
						// 正则表达式文本校检，文本不能含有中文字符
						if (!mPrototype.matcher(mElementCharacters.toString()).matches()) {
							// A prototype with characters outside mPrototype is only logged, with
							// course title, one-based lesson number, page count and last page
							// title; it is stored unchanged either way.
							LogUtil.err(mStoreCourse.getTitle() + ":" + (mCurrentLesson.getIndex() + 1) + ":"
									+ mCurrentLesson.getSections().size() + ":"
									+ mCurrentLesson.getSections().get(mCurrentLesson.getSections().size() - 1).getTitle());
							LogUtil.err(mElementCharacters.toString());
						}
						lessonLEIAudioResponse.setPrototype(mElementCharacters.toString());

						// For type 0 spaces become line breaks, so "go to bed" turns into three
						// lines. The same conversion runs in the type branch, so it applies
						// whichever of prototype and type closes first.
						if (lessonLEIAudioResponse.getType() == 0) {
							lessonLEIAudioResponse.setPrototype(lessonLEIAudioResponse.getPrototype().replaceAll(" ", "\n"));
						}

					} else if (currentElementName.equals("type")) {
						String reponseType = mElementCharacters.toString();
						// A type rejected by StringUtil.valid becomes 2; an accepted one must
						// still parse as an integer.
						if (StringUtil.valid(reponseType)) {
							lessonLEIAudioResponse.setType(Integer.valueOf(reponseType));
						} else {
							lessonLEIAudioResponse.setType(2);
						}

						if (lessonLEIAudioResponse.getPrototype() != null
								&& !"".equals(lessonLEIAudioResponse.getPrototype())
								&& lessonLEIAudioResponse.getType() == 0) {
							lessonLEIAudioResponse.setPrototype(lessonLEIAudioResponse.getPrototype().replaceAll(" ",
									"\n"));
						}
					}
				}
			}

			else if (mParseStep == COURSE_PARSER_TYPE_GLOSSARY) {
				// In the glossary step word and meaning fill the last entry created by
				// startElement.
				if (currentElementName.equals("word")) {
					ArrayList<Glossary> glossaries = mCourse.getGlossaries();
					Glossary glossary = glossaries.get(glossaries.size() - 1);
					glossary.setName(mElementCharacters.toString());
				} else if (currentElementName.equals("meaning")) {
					ArrayList<Glossary> glossaries = mCourse.getGlossaries();
					Glossary glossary = glossaries.get(glossaries.size() - 1);
					glossary.setContent(mElementCharacters.toString());
				}
			}

			else if (mParseStep == COURSE_PARSER_TYPE_TEST) {
				// In the test step, text children of an item fill the single option item of the
				// last TestSection; answer parsing matches the lesson version, except that any
				// exception from a piece is logged and that piece skipped.
				if (parentElementName != null && parentElementName.equals("item")) {
					if (currentElementName.equals("question")) {
						ArrayList<TestSection> testSections = mCourse.getTestSections();
						TestSection testSection = testSections.get(testSections.size() - 1);
						ArrayList<TestSectionItem> testSectionItems = testSection.getItems();
						TestSectionOptionItem testSectionItem = (TestSectionOptionItem) testSectionItems
								.get(testSectionItems.size() - 1);
						testSectionItem.setQuestion(mElementCharacters.toString());
					} else if (currentElementName.equals("option")) {
						ArrayList<TestSection> testSections = mCourse.getTestSections();
						TestSection testSection = testSections.get(testSections.size() - 1);
						ArrayList<TestSectionItem> testSectionItems = testSection.getItems();
						TestSectionOptionItem testSectionItem = (TestSectionOptionItem) testSectionItems
								.get(testSectionItems.size() - 1);
						if (testSectionItem.getOptions() == null) {
							ArrayList<String> options = new ArrayList<String>();
							options.add(mElementCharacters.toString());
							testSectionItem.setOptions(options);
						} else {
							ArrayList<String> options = testSectionItem.getOptions();
							options.add(mElementCharacters.toString());
						}
					} else if (currentElementName.equals("answer")) {
						ArrayList<TestSection> testSections = mCourse.getTestSections();
						TestSection testSection = testSections.get(testSections.size() - 1);
						ArrayList<TestSectionItem> testSectionItems = testSection.getItems();
						TestSectionOptionItem testSectionItem = (TestSectionOptionItem) testSectionItems
								.get(testSectionItems.size() - 1);
						ArrayList<Integer> answers = new ArrayList<Integer>();
						String rawAnswers[] = mElementCharacters.toString().split(",");
						for (String rawAnswer : rawAnswers) {
							try {
								answers.add(Integer.valueOf(rawAnswer));
							} catch (Exception exceoption) {
								errorLog(exceoption);
								exceoption.printStackTrace();
							}
						}
						Collections.sort(answers, new Comparator<Integer>() {
							@Override
							public int compare(Integer obj1, Integer obj2) {
								return obj1.compareTo(obj2);
							}
						});
						testSectionItem.setAnswers(answers);
					} else if (currentElementName.equals("feedback")) {
						ArrayList<TestSection> testSections = mCourse.getTestSections();
						ArrayList<TestSectionItem> testSectionItems = testSections.get(testSections.size() - 1)
								.getItems();
						TestSectionOptionItem testSectionItem = (TestSectionOptionItem) testSectionItems
								.get(testSectionItems.size() - 1);
						testSectionItem.setFeedback(mElementCharacters.toString());
					}
				}
			}
		}

		// Popped for every element whose start pushed it; only the early return for a lesson
		// glossary tag skips this.
		mElementArray.remove(mElementArray.size() - 1);
	}

	/**
	 * Receives text, possibly split over several calls for one run, which appending joins back
	 * together. Outside glossary tags each chunk also goes to the transcript buffer when one is
	 * open; inside them it is withheld there so the word arrives only once, wrapped in <u>, when
	 * the tag closes. The length test skips empty chunks.
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		String theString = new String(ch, start, length);

		if (!mGlossaryElement) {
			if (mElementTranscriptCharacters != null) {
				mElementTranscriptCharacters.append(theString);
			}
		}

		if (theString.length() > 0) {
			if (mGlossaryElement) {
				mElementGlossary.append(theString);
			} else {
				mElementCharacters.append(theString);
			}
		}
	}

	/**
	 * The empty body means recoverable errors reported by the parser are ignored and parsing goes
	 * on; fatal errors still throw through DefaultHandler.fatalError.
	 */
	@Override
	public void error(SAXParseException exception) throws SAXException {
	}

	/**
	 * Every external entity, including a referenced DTD, resolves to an empty reader, so the
	 * parser reads no file or network resource named by a document.
	 */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
		// 不加载外部实体
		return new InputSource(new StringReader(""));
	}

	/**
	 * Repeats until neither end has a tab or newline, stripping trailing tabs, trailing newlines,
	 * leading tabs and leading newlines; spaces and carriage returns at the ends are kept. It then
	 * removes spaces and tabs that follow each line break. "\n\tHello\n   world\t\n" becomes
	 * "Hello\nworld", and a string of only tabs and newlines becomes empty.
	 */
	private String cleanTranscriptCharacters(String characters) {
		StringBuffer theCharacters = new StringBuffer(characters);
		String theString = theCharacters.toString();

		while (theString.endsWith("\n") || theString.endsWith("\t") || theString.startsWith("\n")
				|| theString.startsWith("\t")) {

			while (theString.endsWith("\t")) {
				theCharacters.deleteCharAt(theCharacters.length() - 1);
				theString = theCharacters.toString();
			}

			while (theString.endsWith("\n")) {
				theCharacters.deleteCharAt(theCharacters.length() - 1);
				theString = theCharacters.toString();
			}

			while (theString.startsWith("\t")) {
				theCharacters.deleteCharAt(0);
				theString = theCharacters.toString();
			}

			while (theString.startsWith("\n")) {
				theCharacters.deleteCharAt(0);
				theString = theCharacters.toString();
			}
		}

		return theString.replaceAll("([\n\r])([ \t]+)", "\n");
	}

	/**
	 * Drops everything up to and including the first "video\" (with a backslash) or, if there is
	 * none, the first "image\"; "media\video\intro.mp4" becomes "intro.mp4" and "a/b.png" is
	 * returned unchanged. video is checked first, so "image\video\x" gives "x". The argument must
	 * not be null.
	 */
	private String clearnMediaPath(String mediaPath) {
		String videoPath = "video\\";
		int location = mediaPath.indexOf(videoPath);
		if (location != -1) {
			int start = location + videoPath.length();
			int end = mediaPath.length();
			mediaPath = mediaPath.substring(start, end);
		} else {
			String imagePath = "image\\";
			location = mediaPath.indexOf(imagePath);
			if (location != -1) {
				int start = location + imagePath.length();
				int end = mediaPath.length();
				mediaPath = mediaPath.substring(start, end);
			}
		}
		return mediaPath;
	}

	/**
	 * Builds a Course from the extracted folder of storeCourse, reusing this handler's fields
	 * across files and calls, so one instance must not parse two courses at once. Returns the
	 * course even when parsing stopped early, holding whatever was built, and saves the page map
	 * in every case that reaches the end.
	 */
	public Course parseCourse(StoreCourse storeCourse) {
		try {
			try {
				// Clears the cached exception text so the log that errorLog accumulates covers
				// only this parse; a failure here is only printed.
				ACache.get(new File(LEIApplication.appBaseDir.getAbsolutePath() + "/exception")).remove(
						"exception");
			} catch (Exception e) {
				e.printStackTrace();
			}

			mStoreCourse = storeCourse;
			mCourse = new Course();
			mCourse.setId(mStoreCourse.getId());

			mCourse.setIndex(mStoreCourse.getIndex());

			// The stored page map is loaded and cleared, so after this call it holds only pages
			// found in this parse.
			zxingMap = getZxingMap(mCourse.getId());
			if (null != zxingMap) {
				zxingMap.clear();
			}
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			// Namespace awareness is needed because every callback compares localName, which a
			// parser without it may leave empty.
			saxParserFactory.setNamespaceAware(true);
			SAXParser saxParser = saxParserFactory.newSAXParser();

			// All paths derive from the extract folder: menu.xml, glossary.xml, test.xml and the
			// cover image at its root, and one lesson-NN folder per lesson.
			String rootPath = storeCourse.getExtract();
			String menuPath = String.format("%s/menu.xml", rootPath);

			// The stack is emptied before each file because a parse that failed part-way leaves
			// names on it.
			if (mElementArray == null) {
				mElementArray = new ArrayList<String>();
			} else {
				mElementArray.clear();
			}
			mParseStep = COURSE_PARSER_TYPE_MENU;
			File menuFile = new File(menuPath);
			// menu.xml has no local catch: a missing file or parse error goes to the outer catch,
			// which skips glossary, test and lessons but still saves the page map and returns the
			// course.
			FileInputStream courseMenuFileInput = new FileInputStream(menuFile);
			try {
				saxParser.parse(courseMenuFileInput, this);
			} finally {
				try {
					courseMenuFileInput.close();
				} catch (IOException exception) {
					errorLog(exception);
					log(exception.getMessage(), mStoreCourse.getId(), "");
				}
			}

			mCourse.setCover(String.format("%s/android_cover_hd.png", rootPath));

			mElementArray.clear();
			mParseStep = COURSE_PARSER_TYPE_GLOSSARY;
			String glossaryPath = String.format("%s/glossary.xml", rootPath);
			File glossaryFile = new File(glossaryPath);
			// The stream is opened before the try, so a missing glossary.xml reaches the outer
			// catch and ends the parse, while a glossary.xml that fails to parse is replaced by a
			// placeholder glossary and reported through log.
			FileInputStream courseGlossaryFileInput = new FileInputStream(glossaryFile);
			try {
				saxParser.parse(courseGlossaryFileInput, this);
			} catch (SAXException exception) {
				errorLog(exception);
				filleWrongGlossaries(mCourse);
				log(exception.getMessage(), mStoreCourse.getId(), "");
			} catch (IOException exception) {
				errorLog(exception);
				filleWrongGlossaries(mCourse);
				log(exception.getMessage(), mStoreCourse.getId(), "");
			}
			try {
				courseGlossaryFileInput.close();
			} catch (IOException exception) {
				errorLog(exception);
				log(exception.getMessage(), mStoreCourse.getId(), "");
			}

			mElementArray.clear();
			mParseStep = COURSE_PARSER_TYPE_TEST;
			// The test's media lie beside test.xml, as a lesson's lie beside its content.xml.
			mCurrentLessonPath = rootPath;
			String testPath = String.format("%s/test.xml", rootPath);
			File testFile = new File(testPath);
			// test.xml is optional, and without it the course has no test sections. A failure
			// while parsing it has no local catch and ends the parse through the outer one.
			if (testFile.exists()) {
				FileInputStream courseTestFileInput = new FileInputStream(testFile);
				try {
					saxParser.parse(courseTestFileInput, this);
				} finally {
					try {
						courseTestFileInput.close();
					} catch (IOException exception) {
						errorLog(exception);
						log(exception.getMessage(), mStoreCourse.getId(), "");
					}
				}
			}

			ArrayList<Lesson> lessons = mCourse.getLessons();
			// Lessons come from the menu step. Folders are numbered from 1 with two digits, so the
			// lesson at index 0 reads lesson-01/content.xml and the one at index 11 reads
			// lesson-12.
			for (int lessonIndex = 1; lessonIndex <= lessons.size(); lessonIndex++) {

				mElementArray.clear();
				mParseStep = COURSE_PARSER_TYPE_CONTENT;
				mCurrentLesson = lessons.get(lessonIndex - 1);

				// Cleared per lesson so a file that ended inside a glossary tag cannot divert the
				// next lesson's text.
				mGlossaryElement = false;
				mCurrentLessonPath = String.format("%s/lesson-%02d", rootPath, lessonIndex);
				String contentPath = String.format("%s/content.xml", mCurrentLessonPath);
				File contentFile = new File(contentPath);
				FileInputStream courseContentFileInput = new FileInputStream(contentFile);
				// A SAXException or IOException replaces the lesson's pages with a placeholder and
				// is reported through log; any other exception is only recorded by errorLog and
				// keeps the pages built so far. A missing content.xml throws before this try and
				// ends the loop through the outer catch.
				try {
					saxParser.parse(courseContentFileInput, this);
				} catch (SAXException exception) {
					errorLog(exception);
					filleWrongLesson(mCurrentLesson);
					log(exception.getMessage(), mStoreCourse.getId(), mCurrentLesson.getId());
				} catch (IOException exception) {
					errorLog(exception);
					filleWrongLesson(mCurrentLesson);
					log(exception.getMessage(), mStoreCourse.getId(), mCurrentLesson.getId());
				} catch (Exception exception) {
					errorLog(exception);
				}
				try {
					courseContentFileInput.close();
				} catch (IOException exception) {
					errorLog(exception);
				}
			}
			// Percentage is set to 0 only when every file was read without reaching the outer
			// catch.
			mCourse.setPercentage(0);
		} catch (ParserConfigurationException exception) {
			errorLog(exception);
		} catch (SAXException exception) {
			errorLog(exception);
		} catch (IOException exception) {
			errorLog(exception);
		}

		// Saved even after a failure, with whatever entries were collected.
		storeZxingMap(mCourse.getId(), zxingMap);
		return mCourse;
	}

	/**
	 * Joins the stack frames into one string. When a lesson with pages is current it prefixes
	 * course title, one-based lesson number and last page title, and also writes to LogUtil. When
	 * the base folder is known, the text is stored in the exception cache followed by the earlier
	 * cached text, so newer entries come first. Nothing is written when getStackTrace returns
	 * null.
	 */
	private void errorLog(Exception exception) {
		StringBuffer errorMsg = new StringBuffer();
		StackTraceElement[] stackTraceElements = exception.getStackTrace();
		if (null != stackTraceElements) {
			for (StackTraceElement stackTraceElement : stackTraceElements) {
				errorMsg.append(stackTraceElement.toString());
			}
			String error = null;
			if (mCurrentLesson != null && mCurrentLesson.getSections() != null) {

				LessonSection section = mCurrentLesson.getSections().get(mCurrentLesson.getSections().size() - 1);
				error = mStoreCourse.getTitle() + " 单元" + (mCurrentLesson.getIndex() + 1) + " 页面标题："
						+ section.getTitle();
				LogUtil.err(error + "   " + errorMsg.toString());
			} else {
				error = errorMsg.toString();
			}
			if (null != LEIApplication.appBaseDir) {
				error += ACache.get(new File(LEIApplication.appBaseDir.getAbsolutePath() + "/exception")).getAsString(
						"exception");
				ACache.get(new File(LEIApplication.appBaseDir.getAbsolutePath() + "/exception")).put("exception",
						error + "\n");
			}

		}

	}

	/**
	 * 读取指定课程的二维码字典
	 */
	public HashMap<String, String> getZxingMap(String courseID) {
		// The key combines the signed-in user id from the account manager with the course id, so
		// each user keeps a separate map per course. An absent entry gives a new empty map, so the
		// result is never null.
		HashMap<String, String> mErWeiMaMap = (HashMap<String, String>) ACache.getCache().getAsObject(
				String.format("zxing_userID=%d_courseID=%s",
						ManagerFactory.managerFactory().accountManager().getUserId(), courseID));
		if (null == mErWeiMaMap) {
			mErWeiMaMap = new HashMap<String, String>();
		}
		return mErWeiMaMap;
	}

	/**
	 * 存储课程二维码字典
	 */
	public void storeZxingMap(String courseID, HashMap<String, String> value) {
		// Uses the same key format as getZxingMap; the old entry is removed before the new map is
		// put.
		String key = String.format("zxing_userID=%d_courseID=%s", ManagerFactory.managerFactory().accountManager()
				.getUserId(), courseID);
		ACache.getCache().remove(key);
		ACache.getCache().put(key, value);
	}

	/**
	 * Replaces all pages of a lesson that failed to parse with one page at index 0 that has a
	 * fixed title and an empty plain text item, discarding pages parsed before the failure.
	 */
	private void filleWrongLesson(Lesson lesson) {
		LessonSection lessonSection = new LessonSection();
		lessonSection.setTitle("解析错误");
		lessonSection.setIndex(0);
		LessonPlainTextItem lessonSectionItem = new LessonPlainTextItem();
		lessonSectionItem.setText("");
		ArrayList<LessonSectionItem> lessonSectionItems = new ArrayList<LessonSectionItem>();
		lessonSectionItems.add(lessonSectionItem);
		lessonSection.setItems(lessonSectionItems);
		ArrayList<LessonSection> lessonSections = new ArrayList<LessonSection>();
		lessonSections.add(lessonSection);
		lesson.setSections(lessonSections);
	}

	/**
	 * Replaces the course glossary with a single entry whose word and meaning are the same fixed
	 * error text.
	 */
	private void filleWrongGlossaries(Course course) {
		Glossary glossary = new Glossary();
		glossary.setName("解析错误");
		glossary.setContent("解析错误");
		ArrayList<Glossary> glossaries = new ArrayList<Glossary>();
		glossaries.add(glossary);
		course.setGlossaries(glossaries);
	}

	/**
	 * Reports a parse failure: the course id, lesson id and message go into an error string and a
	 * fixed action into a map, which is passed in an Intent to AppService.mob. The Intent is built
	 * from the application's last activity.
	 */
	private void log(String exceptionMsg, String courseID, String lessonID) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("error", String.format("courseID=%s；lessonID=%s。%s", courseID, lessonID, exceptionMsg));
		map.put("action", "COURSE_PARSE_EXCEPTION");
		Intent intent = new Intent(LEIApplication.getInstance().getLastActivity(), AppService.class);
		intent.setAction("ACTION_MobclickAgent");
		intent.putExtra("map", map);
		AppService.mob(intent);
	}

	public static void main(String[] args) {
		System.out.print("test");
	}
}
