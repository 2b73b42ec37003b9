/*
 * Reads an XML file of small-board upgrade entries into a list of SmallBoardModel objects with a
 * pull parser. The root must be SMALL_BOARD. Each UPGRADE_MODEL child becomes one model, filled
 * from its known child elements, and any other element is skipped along with its subtree. Each
 * read helper starts on a START_TAG and returns with the parser on the matching END_TAG, so the
 * enclosing loops can go on from that point.
 */
package com.obvenia.upgrade.device.smallboard;

import android.util.Xml;

import com.obvenia.upgrade.utils.CommonLog;
import com.obvenia.upgrade.utils.FileUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class UpgradeConfigUtils {

    private UpgradeConfigUtils() {
    }

    /**
     * Returns an empty list instead of throwing when the file is missing, the root is wrong or the
     * XML is malformed. The error is only logged, and any models already read are dropped.
     */
    static List<SmallBoardModel> getSmallBoardModelList(String fileName) {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(fileName);
            XmlPullParser pullParser = Xml.newPullParser();
            pullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            pullParser.setInput(inputStream, null);
            // Moves past the XML declaration and whitespace to the first start tag, so the require
            // check in readSmallBoardConfig sees the root element.
            pullParser.nextTag();
            return readSmallBoardConfig(pullParser);
        } catch (Exception e) {
            CommonLog.e(e);
        } finally {
            FileUtil.closeQuietly(inputStream);
        }

        return new ArrayList<>(0);
    }

    private static List<SmallBoardModel> readSmallBoardConfig(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<SmallBoardModel> result = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, null, "SMALL_BOARD");
        // The loop stops at the first END_TAG at this level, which is SMALL_BOARD's closing tag,
        // because each child is consumed up to its own end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if ("UPGRADE_MODEL".equals(name)) {
                result.add(readSmallBoardModel(parser));
            } else {
                skip(parser);
            }
        }
        return result;
    }

    private static SmallBoardModel readSmallBoardModel(XmlPullParser parser) throws XmlPullParserException, IOException {
        SmallBoardModel result = new SmallBoardModel();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // A repeated tag overwrites the earlier value, and a tag missing from the entry leaves
            // its setter uncalled.
            switch (name) {
                case "UPGRADE-TYPE":
                    result.setUpgradeType(readNode(parser, "UPGRADE-TYPE"));
                    break;
                case "UPGRADE-FUN":
                    result.setUpgradeFun(readNode(parser, "UPGRADE-FUN"));
                    break;
                case "I2C-BUS":
                    result.setI2cBus(readNode(parser, "I2C-BUS"));
                    break;
                case "I2C-ADDR":
                    result.setI2cAddr(readNode(parser, "I2C-ADDR"));
                    break;
                case "UPGRADE-FILE":
                    result.setUpgradeFile(readNode(parser, "UPGRADE-FILE"));
                    break;
                case "VERSION":
                    result.setVersion(readNode(parser, "VERSION"));
                    break;
                default:
                    skip(parser);
                    break;
            }
        }

        return result;
    }

    private static String readNode(XmlPullParser pullParser, String name) throws XmlPullParserException, IOException {
        pullParser.require(XmlPullParser.START_TAG, null, name);
        String value = readText(pullParser).trim();
        pullParser.require(XmlPullParser.END_TAG, null, name);
        return value;
    }

    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // For an empty element such as <VERSION/>, next() lands directly on END_TAG, so the empty
        // string is returned with the parser already on that end tag. Otherwise nextTag() moves
        // past the text onto the end tag. A child element inside the node makes nextTag() or the
        // caller's require check throw.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // depth counts the open elements starting from the one being skipped. For <a><b/></a> it
        // goes 1, then 2 at <b>, 1 at </b> and 0 at </a>, leaving the parser on </a>.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                default:
                    break;
            }
        }
    }

}
