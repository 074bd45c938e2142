/*
 * Holds Sparkplug metric metadata, such as multi-part and content-type details, file name, type
 * and MD5, size, sequence number and a description, as lazily created JavaFX properties. The
 * extractor lets an observable list of these objects report changes to any of the eight values.
 */
package de.zentevex.mqttfx.entities;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.util.Callback;

public class SparkplugMetaData {

    /**
     * Until set, the flag reads false, size and seq read 0, and the string values read null.
     */
    private BooleanProperty isMultiPart;
    private StringProperty contentType;
    private LongProperty size;
    private LongProperty seq;
    private StringProperty fileName;
    private StringProperty fileType;
    private StringProperty md5;
    private StringProperty description;

    public SparkplugMetaData() {
    }

    public SparkplugMetaData(String description) {
        setDescription(description);
    }

    /**
     * Sets only the description; every other value keeps its default.
     */
    public static final SparkplugMetaData from(String description) {
        return new SparkplugMetaData(description);
    }

    /**
     * Identical to the no-arg constructor, giving an instance where every value is at its default.
     */
    public static final SparkplugMetaData createDefault() {
        return new SparkplugMetaData();
    }

    /**
     * Covers all eight properties, so a list built with it fires an update whenever any field of
     * an element changes.
     */
    public static Callback<SparkplugMetaData, Observable[]> extractor() {
        return m -> new Observable[] { m.isMultiPartProperty(), m.contentTypeProperty(), m.fileNameProperty(), m.fileTypeProperty(), m.md5Property(),
                m.seqProperty(), m.sizeProperty(), m.descriptionProperty() };
    }

    public boolean isMultiPart() {
        return isMultiPartProperty().get();
    }

    public BooleanProperty isMultiPartProperty() {
        if (isMultiPart == null) {
            // Given an explicit false start value, which matches the default of a plain boolean
            // property.
            isMultiPart = new SimpleBooleanProperty(Boolean.FALSE);
        }
        return isMultiPart;
    }

    public void setIsMultiPart(boolean isMultiPart) {
        isMultiPartProperty().set(isMultiPart);
    }

    public String getContentType() {
        return contentTypeProperty().get();
    }

    public void setContentType(String contentType) {
        contentTypeProperty().set(contentType);
    }

    public StringProperty contentTypeProperty() {
        if (contentType == null) {
            contentType = new SimpleStringProperty();
        }
        return contentType;
    }

    public long getSize() {
        return sizeProperty().get();
    }

    public void setSize(long size) {
        sizeProperty().set(size);
    }

    public LongProperty sizeProperty() {
        // A fresh long property starts at 0, so getSize reads 0 until setSize is called.
        if (size == null) {
            size = new SimpleLongProperty();
        }
        return size;
    }

    public long getSeq() {
        return seqProperty().get();
    }

    public void setSeq(long seq) {
        seqProperty().set(seq);
    }

    public LongProperty seqProperty() {
        if (seq == null) {
            seq = new SimpleLongProperty();
        }
        return seq;
    }

    public String getFileName() {
        return fileNameProperty().get();
    }

    public void setFileName(String fileName) {
        fileNameProperty().set(fileName);
    }

    public StringProperty fileNameProperty() {
        if (fileName == null) {
            fileName = new SimpleStringProperty();
        }
        return fileName;
    }

    public String getFileType() {
        return fileTypeProperty().get();
    }

    public void setFileType(String fileType) {
        fileTypeProperty().set(fileType);
    }

    public StringProperty fileTypeProperty() {
        if (fileType == null) {
            fileType = new SimpleStringProperty();
        }
        return fileType;
    }

    public String getMd5() {
        return md5Property().get();
    }

    public void setMd5(String md5) {
        md5Property().set(md5);
    }

    public StringProperty md5Property() {
        if (md5 == null) {
            md5 = new SimpleStringProperty();
        }
        return md5;
    }

    public String getDescription() {
        return descriptionProperty().get();
    }

    public void setDescription(String description) {
        descriptionProperty().set(description);
    }

    public StringProperty descriptionProperty() {
        if (description == null) {
            description = new SimpleStringProperty();
        }
        return description;
    }

}
