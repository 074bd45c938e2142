/*
 * Writes message payloads to files, either as text through PayloadConverterUtil (plain string,
 * formatted JSON, Base64, hex) or as raw bytes, and dumps whole message lists as pretty-printed
 * JSON documents. Every text writer ends in saveAsPlainText, and write failures surface as
 * unchecked RuntimeExceptions wrapping the IOException. The dialog helpers open at the application
 * model's last chosen directory, falling back to user.home through IOUtil.validatePath when it no
 * longer exists, and store a new directory back after each selection. createDumpMessagesFile only
 * builds a per-message file name and creates nothing on disk.
 */
package de.zentevex.mqttfx.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.zentevex.mqttfx.configuration.AppInfo;
import de.zentevex.mqttfx.entities.Message;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.model.MqttFXAppModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MessagesDumpUtil
{
	private static final Logger LOGGER = LogManager.getLogger(MessagesDumpUtil.class);
	/**
	 * "A" is milli-of-day; createDumpMessagesFile adds the message id, so two messages received
	 * within the same millisecond get their own files.
	 */
	private static final String PATTERN_FOR_FILENAMES = "dd-MM-yyyy_HH_mm_ss.A";
	private static final DateTimeFormatter RECEIVED_MESSAGES_DATETIME_FORMAT_FOR_FILENAMES = DateTimeFormatter.ofPattern(PATTERN_FOR_FILENAMES);
	/**
	 * Used only for the "date" field of the JSON dumps, which records when the dump was written,
	 * not when messages arrived.
	 */
	private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("uuuu/MM/dd HH:mm:ss");

	private static MessagesDumpUtil me;

	private MessagesDumpUtil()
	{
	}

	/**
	 * The instance is created lazily on the first call, and every later call returns that same
	 * object.
	 */
	public final static MessagesDumpUtil get()
	{
		if (me == null) {
			me = new MessagesDumpUtil();
		}
		return me;
	}

	public void saveAsText(Message message, File saveToFile)
	{
		saveAsText(message.getPayload(), saveToFile);
	}

	public void saveAsText(byte[] payload, File saveToFile)
	{
		saveAsPlainText(PayloadConverterUtil.getPayloadAsString(payload), saveToFile);
	}

	/**
	 * Unlike the other Message overloads, this passes the whole Message to the converter instead
	 * of only its payload.
	 */
	public void saveAsJSON(Message message, File saveToFile)
	{
		saveAsPlainText(PayloadConverterUtil.getPayloadAsJSONFormatted(message), saveToFile);
	}

	public void saveAsJSON(byte[] payload, File saveToFile)
	{
		saveAsPlainText(PayloadConverterUtil.getPayloadAsJSONFormatted(payload), saveToFile);
	}

	public void saveAsBase64(Message message, File saveToFile)
	{
		saveAsBase64(message.getPayload(), saveToFile);
	}

	public void saveAsBase64(byte[] payload, File saveToFile)
	{
		saveAsPlainText(PayloadConverterUtil.getPayloadAsBase64(payload), saveToFile);
	}

	public void saveAsHex(Message message, File saveToFile)
	{
		saveAsHex(message.getPayload(), saveToFile);
	}

	public void saveAsHex(byte[] payload, File saveToFile)
	{
		saveAsPlainText(PayloadConverterUtil.getPayloadAsHexFormatted(payload), saveToFile);
	}

	public void saveAsRaw(Message message, File saveToFile)
	{
		saveAsRaw(message.getPayload(), saveToFile);
	}

	public void saveAsRaw(byte[] payload, File saveToFile)
	{
		LOGGER.info("saveAsRaw(): attempt to save payload as hex to : " + saveToFile.getAbsolutePath());
		// FileOutputStream truncates an existing file, so the file ends up holding exactly the
		// payload bytes; an IOException is rethrown unchecked.
		try (FileOutputStream fos = new FileOutputStream(saveToFile);) {
			fos.write(payload);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
		LOGGER.info("saveAsRaw(): saved to : " + saveToFile.getAbsolutePath());
	}

	public void saveAsPlainText(String text, File saveToFile)
	{
		LOGGER.info("saveAsPlainText(): attempt to save payload as text to : " + saveToFile.getAbsolutePath());
		// Written as UTF-8, the charset the payloads are read as text with, without a line
		// separator added.
		try (PrintWriter out = new PrintWriter(saveToFile, StandardCharsets.UTF_8);) {
			out.print(text);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
		LOGGER.info("saveAsPlainText(): saved to : " + saveToFile.getAbsolutePath());
	}

	public void saveAsPlainText(byte[] payload, File saveToFile)
	{
		saveAsPlainText(PayloadConverterUtil.getPayloadAsString(payload), saveToFile);
	}

	/**
	 * Iterates over a copy of the list taken on entry, so later changes to the caller's list do
	 * not reach this dump. The root gets an extra "topic" field with the parent topic's name, and
	 * payloads are stored as strings. JSON serialization errors propagate as IOException, while
	 * write errors come back as RuntimeException from saveAsPlainText.
	 */
	public File saveMessagesAsJSONfromTopic(Topic parentTopic, List<Message> messages, File saveToFile) throws IOException
	{
		List<Message> copyOfMessagesList = new ArrayList<Message>(messages);
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode rootNode = mapper.createObjectNode();
		rootNode.put("info", "MQTT.fx dump of received messages");
		rootNode.put("version", AppInfo.APPLICATION_VERSION);
		rootNode.put("topic", parentTopic.getName());
		rootNode.put("date", DATE_TIME_FORMATTER.format(LocalDateTime.now()));
		ArrayNode messagesNode = mapper.createArrayNode();
		rootNode.set("messages", messagesNode);
		copyOfMessagesList.forEach(message -> {
			ObjectNode messageNode = mapper.createObjectNode();
			messageNode.put("id", message.getId());
			messageNode.put("topic", message.getTopic().getName());
			messageNode.put("received", message.getReceivedDateTimeFormatted());
			messageNode.put("qos", message.getQos());
			messageNode.put("retained", message.isRetained());
			messageNode.put("duplicate", message.isDuplicate());
			messageNode.put("payload", PayloadConverterUtil.getPayloadAsString(message.getPayload()));
			messagesNode.add(messageNode);
		});
		String json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);
		MessagesDumpUtil.get().saveAsPlainText(json, saveToFile);
		return saveToFile;
	}

	/**
	 * Same layout as saveMessagesAsJSONfromTopic but without a root "topic" field, and each
	 * payload is Base64-encoded, so binary payloads keep their bytes inside the JSON text.
	 */
	public File saveMessagesAsJSON(List<Message> messages, File saveToFile) throws IOException
	{
		List<Message> copyOfMessagesList = new ArrayList<Message>(messages);
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode rootNode = mapper.createObjectNode();
		rootNode.put("info", "MQTT.fx dump of received messages");
		rootNode.put("version", AppInfo.APPLICATION_VERSION);
		rootNode.put("date", DATE_TIME_FORMATTER.format(LocalDateTime.now()));
		ArrayNode messagesNode = mapper.createArrayNode();
		rootNode.set("messages", messagesNode);
		copyOfMessagesList.forEach(message -> {
			ObjectNode messageNode = mapper.createObjectNode();
			messageNode.put("id", message.getId());
			messageNode.put("topic", message.getTopic().getName());
			messageNode.put("received", message.getReceivedDateTimeFormatted());
			messageNode.put("qos", message.getQos());
			messageNode.put("retained", message.isRetained());
			messageNode.put("duplicate", message.isDuplicate());
			messageNode.put("payload", PayloadConverterUtil.getPayloadAsBase64(message.getPayload()));
			messagesNode.add(messageNode);
		});
		String json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);
		MessagesDumpUtil.get().saveAsPlainText(json, saveToFile);
		return saveToFile;
	}

	/**
	 * Returns null when the dialog is cancelled, leaving the stored directory unchanged. The
	 * parent directory is found by cutting the absolute path at its last separator, so choosing
	 * "/home/u/data/x.json" stores "/home/u/data".
	 */
	public File showOpenFileDialog(MqttFXAppModel mqttFXAppModel, String chooserTitle, Window ownerWindow)
	{
		Path initialPath = IOUtil.validatePath(mqttFXAppModel.getLastChoosenDirectory());
		FileChooser chooser = new FileChooser();
		chooser.setTitle(chooserTitle);
		chooser.setInitialDirectory(initialPath.toFile());
		File selectedFile = chooser.showOpenDialog(ownerWindow);
		if (selectedFile != null) {
			String absolutePathStr = selectedFile.getAbsolutePath();
			String filePath = absolutePathStr.substring(0, absolutePathStr.lastIndexOf(File.separator));
			mqttFXAppModel.setLastChoosenDirectory(filePath);
		}
		return selectedFile;
	}

	/**
	 * Same flow as showOpenFileDialog but with a save dialog, so the chosen file need not exist
	 * yet.
	 */
	public File showSaveFileDialog(MqttFXAppModel mqttFXAppModel, String chooserTitle, Window ownerWindow)
	{
		Path initialPath = IOUtil.validatePath(mqttFXAppModel.getLastChoosenDirectory());
		FileChooser chooser = new FileChooser();
		chooser.setTitle(chooserTitle);
		chooser.setInitialDirectory(initialPath.toFile());
		File selectedFile = chooser.showSaveDialog(ownerWindow);
		if (selectedFile != null) {
			String absolutePathStr = selectedFile.getAbsolutePath();
			String filePath = absolutePathStr.substring(0, absolutePathStr.lastIndexOf(File.separator));
			mqttFXAppModel.setLastChoosenDirectory(filePath);
		}
		return selectedFile;
	}

	/**
	 * The same cut is applied to the chosen directory itself, so the stored value is its parent:
	 * choosing "/home/u/dumps" stores "/home/u", and the next dialog opens one level above the
	 * last choice.
	 */
	public File showDirectoryDialog(MqttFXAppModel mqttFXAppModel, String chooserTitle, Window ownerWindow)
	{
		Path initialPath = IOUtil.validatePath(mqttFXAppModel.getLastChoosenDirectory());
		DirectoryChooser chooser = new DirectoryChooser();
		chooser.setTitle(chooserTitle);
		chooser.setInitialDirectory(initialPath.toFile());
		File selectedFile = chooser.showDialog(ownerWindow);
		if (selectedFile != null) {
			String absolutePathStr = selectedFile.getAbsolutePath();
			String filePath = absolutePathStr.substring(0, absolutePathStr.lastIndexOf(File.separator));
			mqttFXAppModel.setLastChoosenDirectory(filePath);
		}
		return selectedFile;
	}

	public File createDumpMessagesFile(File dumpDirectory, Message message)
	{
		// The time part comes from PATTERN_FOR_FILENAMES: a message received at 14:05:09.250 gives
		// "dd-MM-yyyy_14_05_09.50709250" with its date filled in, since milli-of-day is 14·3600000
		// + 5·60000 + 9·1000 + 250 = 50709250.
		String messageTime = RECEIVED_MESSAGES_DATETIME_FORMAT_FOR_FILENAMES.format(message.getReceivedTime());
		// The path is joined with "/" rather than File.separator, and the message id is appended.
		// With id 7, the result is "<dir>/<time>_7.bin".
		String fileName = String.format("%s/%s_%s.bin", dumpDirectory.getAbsolutePath(), messageTime, message.getId());
		return new File(fileName);
	}

}
