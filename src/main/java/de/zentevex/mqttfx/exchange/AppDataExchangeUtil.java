/*
 * Moves application data to and from JSON files with Jackson: topic exchanges built from a client
 * model, connection profile exchanges and Sparkplug edge node lists. Every save method follows one
 * rule: if the target exists and overwriting is off, it writes to a sibling path with a time stamp
 * inserted before the extension; otherwise it touches the target and writes over it. Converter
 * methods turn exchange records back into a Topic, a Message or a plain topic name for import, and
 * createExchangeTemplate writes a demo file chosen through a save dialog. Each call builds its own
 * ObjectMapper, so no mapper state is shared between calls.
 */
package de.zentevex.mqttfx.exchange;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.entities.Message;
import de.zentevex.mqttfx.entities.SparkplugEoN;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.util.IOUtil;

import jakarta.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * One shared instance is reached through get() and created lazily on the first call; the
 * constructor is private.
 */
@Singleton
public class AppDataExchangeUtil {

    public static final String JSON_FILE_EXTENSION = ".json";
    private static AppDataExchangeUtil me;

    private AppDataExchangeUtil() {
    }

    public static AppDataExchangeUtil get() {
        if (me == null) {
            me = new AppDataExchangeUtil();
        }
        return me;
    }

    /**
     * Reads a TopicsExchange from the file and pairs it with that file. Unlike
     * loadConnectionProfile, this mapper keeps Jackson's default of failing on unknown properties.
     */
    public TopicsExchangeResult load(final Path pathToImportFile) throws IOException {

        Preconditions.checkNotNull(pathToImportFile, "Given path to ImportFile must not be null");
        // A missing file fails here with IllegalArgumentException.
        Preconditions.checkArgument(pathToImportFile.toFile().exists(), "Given import file does not exist");

        ObjectMapper mapper = new ObjectMapper();
        TopicsExchange exchange = mapper.readValue(pathToImportFile.toFile(), TopicsExchange.class);

        return new TopicsExchangeResult(exchange, pathToImportFile.toFile());
    }

    /**
     * exportFile is reassigned when a timestamped path is chosen, so the caller's own File still
     * points at the existing file.
     */
    public void saveSparkplugEoN(final List<SparkplugEoN> eons, File exportFile, final boolean overwriteIfExists)
            throws IOException {

        Preconditions.checkNotNull(eons, "Given SparkplugEoN list must not be null");
        // Guava rejects a null list with NullPointerException and an empty one with
        // IllegalArgumentException.
        Preconditions.checkArgument(!eons.isEmpty(), "Given SparkplugEoN list must not be empty");

        // When the file exists and overwriting is off, the data goes to a timestamped sibling.
        // Otherwise the target is touched, which creates it empty or updates its modification
        // time, and is then written over.
        if (exportFile.exists() && overwriteIfExists == false) {

            // get file components
            LocalDateTime currentDateTime = LocalDateTime.now();
            String absolutePathStr = exportFile.getAbsolutePath();
            // getExtension returns the part after the last dot, without the dot. So ext is .json
            // for topics.json, and a lone dot when the name has no extension.
            String ext = ".".concat(FilenameUtils.getExtension(absolutePathStr));
            String postFix = "-".concat(currentDateTime.format(DateTimeFormatter.ofPattern("dd-MM-yyyy_HH-mm-ss")).concat(ext));

            // create new path with datetime postfix
            String newPathStr = absolutePathStr.replaceFirst(Pattern.quote(ext) + "$", Matcher.quoteReplacement(postFix));

            // Forces a .json ending: topics.txt becomes topics-<time stamp>.txt.json, and a bare
            // topics becomes topics.json with no time stamp.
            if (!newPathStr.endsWith(JSON_FILE_EXTENSION)) {
                newPathStr = newPathStr.concat(JSON_FILE_EXTENSION);
            }

            exportFile = new File(newPathStr);
        } else {

            // create new exportFile
            FileUtils.touch(exportFile);
        }

        final ObjectMapper mapper = new ObjectMapper();
        // Writes the list as an indented JSON array.
        mapper.writerWithDefaultPrettyPrinter().writeValue(exportFile, eons);
    }

    public List<SparkplugEoN> loadSparkplugEoNs(File importFile) throws IOException {

        Preconditions.checkNotNull(importFile, "Given path to ImportFile must not be null");
        Preconditions.checkArgument(importFile.exists(), "Given import file does not exist");

        ObjectMapper mapper = new ObjectMapper();
        // The TypeReference keeps the element type, so Jackson builds SparkplugEoN objects rather
        // than maps.
        return mapper.readValue(importFile, new TypeReference<List<SparkplugEoN>>() {
        });
    }

    /**
     * Returns the file actually written, which differs from exportPath when a timestamped name was
     * chosen.
     */
    public TopicsExchangeResult save(MqttFXClientModel mqttFXClientModel, boolean includePublishTopics,
                                     boolean includeSubscribeTopics, boolean includeClipboardMessages, Path exportPath,
                                     boolean overwriteIfExists) throws IOException {

        Preconditions.checkNotNull(mqttFXClientModel, "Given MqttFXClientModel must not be null");
        Preconditions.checkNotNull(exportPath, "Given exportPath must not be null");

        File exportFile = exportPath.toFile();
        if (exportFile.exists() && overwriteIfExists == false) {

            // get file components
            LocalDateTime currentDateTime = LocalDateTime.now();
            String absolutePathStr = exportFile.getAbsolutePath();
            String ext = ".".concat(FilenameUtils.getExtension(absolutePathStr));
            String postFix = "-".concat(currentDateTime.format(DateTimeFormatter.ofPattern("dd-MM-yyyy_HH-mm-ss")).concat(ext));

            // create new path with datetime postfix
            String newPathStr = absolutePathStr.replaceFirst(Pattern.quote(ext) + "$", Matcher.quoteReplacement(postFix));

            if (!newPathStr.endsWith(JSON_FILE_EXTENSION)) {
                newPathStr = newPathStr.concat(JSON_FILE_EXTENSION);
            }

            exportFile = new File(newPathStr);
        } else {

            // create new exportFile
            FileUtils.touch(exportFile);
        }

        // convert mqttfx to exchange
        TopicsExchange exchange = mqttFXClientModel2topicsExchange(mqttFXClientModel);

        // Sections left out are set to null after conversion, so both the written file and the
        // returned exchange lack them.
        if (!includePublishTopics) {
            exchange.setPublishTopics(null);
        }

        if (!includeSubscribeTopics) {
            exchange.setSubscribeTopics(null);
        }

        if (!includeClipboardMessages) {
            exchange.setClipboardMessages(null);
        }

        final ObjectMapper mapper = new ObjectMapper();
        mapper.writerWithDefaultPrettyPrinter().writeValue(exportFile, exchange);

        return new TopicsExchangeResult(exchange, exportFile);
    }

    /**
     * Wraps the single profile in a one-element list and delegates to the list overload.
     */
    public ConnectionProfilesExchangeResult saveConnectionProfile(final ConnectionProfile connectionProfile,
                                                                  Path exportPath, final boolean overwriteIfExists)
            throws IOException {

        List<ConnectionProfile> profiles = new ArrayList<>();
        profiles.add(connectionProfile);

        return saveConnectionProfile(profiles, exportPath, overwriteIfExists);
    }

    public ConnectionProfilesExchangeResult saveConnectionProfile(final List<ConnectionProfile> connectionProfiles,
                                                                  Path exportPath, final boolean overwriteIfExists)
            throws IOException {

        Preconditions.checkNotNull(connectionProfiles, "Given ConnectionProfiles must not be null");
        Preconditions.checkNotNull(exportPath, "Given exportPath must not be null");

        File exportFile = exportPath.toFile();
        if (exportFile.exists() && overwriteIfExists == false) {

            // get file components
            LocalDateTime currentDateTime = LocalDateTime.now();
            String absolutePathStr = exportFile.getAbsolutePath();
            String ext = ".".concat(FilenameUtils.getExtension(absolutePathStr));
            String postFix = "-".concat(currentDateTime.format(DateTimeFormatter.ofPattern("dd-MM-yyyy_HH-mm-ss")).concat(ext));

            // create new path with datetime postfix
            String newPathStr = absolutePathStr.replaceFirst(Pattern.quote(ext) + "$", Matcher.quoteReplacement(postFix));

            if (!newPathStr.endsWith(JSON_FILE_EXTENSION)) {
                newPathStr = newPathStr.concat(JSON_FILE_EXTENSION);
            }

            exportFile = new File(newPathStr);
        } else {

            // create new exportFile
            FileUtils.touch(exportFile);
        }

        ObjectMapper mapper = new ObjectMapper();

        // setConnectionProfiles stores cleaned copies, so the file and the returned exchange hold
        // those copies rather than the caller's profiles.
        ConnectionProfilesExchange exchange = new ConnectionProfilesExchange();
        exchange.setConnectionProfiles(connectionProfiles);

        mapper.writerWithDefaultPrettyPrinter().writeValue(exportFile, exchange);

        return new ConnectionProfilesExchangeResult(exchange, exportFile);
    }

    public ConnectionProfilesExchangeResult loadConnectionProfile(final Path pathToImportFile) throws IOException {

        Preconditions.checkNotNull(pathToImportFile, "Given path to ImportFile must not be null");
        Preconditions.checkArgument(pathToImportFile.toFile().exists(), "Given import file does not exist");

        ObjectMapper mapper = new ObjectMapper();
        // Unknown JSON fields are skipped, so files carrying fields that these classes do not map
        // still load.
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

        ConnectionProfilesExchange exchange =
                mapper.readValue(pathToImportFile.toFile(), ConnectionProfilesExchange.class);

        return new ConnectionProfilesExchangeResult(exchange, pathToImportFile.toFile());
    }

    /**
     * Builds a full exchange from the model's recent publish topics, recent subscriptions and
     * predefined messages; save then drops the sections that are not wanted. A subscription keeps
     * only its name and color. A clipboard message keeps its name, topic name, payload text,
     * retained flag and QoS.
     */
    public TopicsExchange mqttFXClientModel2topicsExchange(MqttFXClientModel mqttFXClientModel) {

        TopicsExchange exchange = new TopicsExchange();

        List<PublishTopic> publishTopics = new ArrayList<>();
        List<SubscribeTopic> subscribeTopics = new ArrayList<>();
        List<ClipboardMessage> clipboardMessages = new ArrayList<>();

        mqttFXClientModel.getRecentPublishTopics().forEach(t -> {
            publishTopics.add(new PublishTopic(t));
        });

        mqttFXClientModel.getRecentSubscribedTopics().forEach(t -> {
            subscribeTopics.add(new SubscribeTopic(t.getName(), t.getColor()));
        });

        mqttFXClientModel.getPreDefinedMessages().forEach(m -> {
            clipboardMessages.add(new ClipboardMessage(m.getName(), new PublishTopic(m.getTopic().getName()),
                    m.getPayloadAsString(), m.isRetained(), m.getQos()));
        });

        exchange.setPublishTopics(publishTopics);
        exchange.setSubscribeTopics(subscribeTopics);
        exchange.setClipboardMessages(clipboardMessages);

        return exchange;
    }

    public Topic subscribeTopicToTopic(final SubscribeTopic subscribeTopic) {
        // Only the name and color come from the record. Enabled, QoS and the MQTT 5 options get
        // the Topic constructor defaults: true, 0, SEND and MQTT 3.1.1.
        return new Topic(subscribeTopic.getName(), subscribeTopic.getColor());
    }

    public String publishTopicToTopic(PublishTopic publishTopic) {
        return publishTopic.getName();
    }

    public Message clipboardMessageToMessage(ClipboardMessage clipboardMessage) {

        Message message = new Message();
        // A fresh random id is made on every call, so importing the same record twice yields two
        // messages with different ids.
        message.setId(UUID.randomUUID().toString());
        message.setName(clipboardMessage.getName());
        // A new Topic is built from the name alone, white and enabled; no existing topic is looked
        // up.
        message.setTopic(new Topic(clipboardMessage.getTopic().getName()));
        message.setRetained(clipboardMessage.isRetained());
        message.setQos(clipboardMessage.getQos());
        // The payload is encoded as UTF-8, the charset the export read it as text with.
        message.setPayload(clipboardMessage.getPayload().getBytes(StandardCharsets.UTF_8));

        return message;
    }

    /**
     * Returns null and writes nothing when the dialog is cancelled. Otherwise the chosen file is
     * written directly, without the timestamp rule of the save methods.
     */
    public File createExchangeTemplate(String chooserTitle, Window ownerWindow, Path initialPath)
            throws IOException {

        FileChooser chooser = new FileChooser();
        chooser.setTitle(chooserTitle);
        chooser.setInitialDirectory(IOUtil.validatePath(initialPath).toFile());
        File choosenFile = chooser.showSaveDialog(ownerWindow);

        if (choosenFile != null) {

            TopicsExchange template = new TopicsExchange();

            PublishTopic publishTopic1 = new PublishTopic("demo/publish/topic");
            PublishTopic publishTopic2 = new PublishTopic("another/demo/publish/topic");
            SubscribeTopic subscribeTopic1 = new SubscribeTopic("demo/subscribe/topic", "#ff0000");
            SubscribeTopic subscribeTopic2 = new SubscribeTopic("another/demo/subscribe/topic", "#00ff00");
            // Both demo messages share the name, payload, retained flag true and QoS 0; they
            // differ only in topic.
            ClipboardMessage clipboardMessage1 = new ClipboardMessage("Demo Message", publishTopic1, "demo payload", true, 0);
            ClipboardMessage clipboardMessage2 = new ClipboardMessage("Demo Message", publishTopic2, "demo payload", true, 0);

            template.getPublishTopics().add(publishTopic1);
            template.getPublishTopics().add(publishTopic2);

            template.getSubscribeTopics().add(subscribeTopic1);
            template.getSubscribeTopics().add(subscribeTopic2);

            template.getClipboardMessages().add(clipboardMessage1);
            template.getClipboardMessages().add(clipboardMessage2);

            ObjectMapper mapper = new ObjectMapper();
            mapper.writerWithDefaultPrettyPrinter().writeValue(choosenFile, template);
        }

        return choosenFile;
    }
}
