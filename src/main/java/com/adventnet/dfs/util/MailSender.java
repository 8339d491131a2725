package com.adventnet.dfs.util;

import com.zoho.zdfs.conf.Configuration;
import com.zoho.zdfs.util.StringUtils;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.activation.FileDataSource;
import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class can be invoked to send an email to specified recepients with my
 * subject, body and attachment file (document). Also, the body can be just a
 * string without a file attachment.
 **/
public class MailSender {
	/**
	 * For logging
	 */
	public static final Log LOG = LogFactory.getLog(MailSender.class);
	/**
	 * To hold the mail properties
	 */
	private static Properties smtpProp = new Properties();
	/**
	 * To hold the SMTP hosts
	 */
	private static String smtpHost;
	/**
	 * To hold the SMTP ports
	 */
	private static String smtpPort;
	/**
	 * To hold the FROMaddress
	 */
	private static String fromAddress;
	/**
	 * To hold the TOaddress
	 */
	private static String toAddress;
	
	/**
	 * Gate for sendMail(String, String, String) only. If the property is unset or equals "disable"
	 * in any case, that method sends nothing.
	 */
	private static String sendMail = null;
	/**
	 * To hold the receipients
	 */
	private static Vector<String> receipients = new Vector<String>();
	/**
	 * To hold the initialized state
	 */
	private static boolean isInitialized = false;
	/**
	 * To initialize the parameters
	 */
	private static void initialize() {
		// Loads smtp.properties through Configuration first. Any failure there falls back to
		// server.dir/conf/smtp.properties. If both fail, the error is only logged and the fields
		// below stay null. isInitialized still becomes true, so later calls do not retry the load.
		try{
			Configuration conf = new Configuration();
			smtpProp.load(conf.getConfResourceAsInputStream("smtp.properties"));
		}catch(Exception io){
			FileInputStream in = null;
			try {
				// If the server.dir system property is unset, string concatenation makes the path
				// start with the text "null".
				String fileName = System.getProperty("server.dir")+File.separator+"conf"
				+ File.separator + "smtp.properties";
				in = new FileInputStream(fileName);
				smtpProp.load(in);
			} catch (Exception fn) {
				LOG.info("Exception while reading smtp.properties :: "
						+ StringUtils.stringifyException(fn));
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		
		LOG.info("smtpProp " + smtpProp);

		smtpHost = smtpProp.getProperty("smtpHost");
		smtpPort = smtpProp.getProperty("smtpPort");

		fromAddress = smtpProp.getProperty("fromAddress");
		toAddress = smtpProp.getProperty("toAddress");
		sendMail = smtpProp.getProperty("sendMail");
		// A comma-separated toAddress gives one recipient per token. StringTokenizer drops empty
		// tokens, so "a,,b" yields two recipients. Tokens are not trimmed.
		if (toAddress != null) {

			if (toAddress.indexOf(",") != -1) {
				StringTokenizer str = new StringTokenizer(toAddress, ",");

				while (str.hasMoreTokens()) {
					receipients.addElement(str.nextToken());
				}
			} else {
				receipients.addElement(toAddress);
			}
		}
		LOG.info("SMTP props read successfully :: " + smtpProp);
		isInitialized = true;
	}
	
	/**
	 * This method will send a email using the smtp.properties stored in conf directory 
	 * @param subject
	 * @param body
	 * @param fileName
	 */
	
	public static void sendMail(String subject, String body, String fileName){
		LOG.info("sendMail called: "+subject+" "+sendMail);
		if(!isInitialized)
			initialize();
		
		// Mail goes out only when the sendMail property is present and not "disable".
		if(sendMail!=null && !sendMail.equalsIgnoreCase("disable")){
			BufferedReader br = null;
			try{
				//create all network objects
				Properties prop = System.getProperties();
				// These values are written into the JVM-wide system properties, so every later
				// reader of System.getProperties sees them. Properties rejects null values, so a
				// missing smtpHost or smtpPort throws NullPointerException here, and the catch
				// below logs it.
				prop.put("mail.smtp.host",smtpHost);
				prop.put("mail.smtp.port",smtpPort);
						prop.put("mail.smtp.starttls.enable","true");
				prop.put("mail.smtp.ssl.checkserveridentity","true");
				Session mySession = Session.getDefaultInstance(prop,null);
				
				MimeMessage message = new MimeMessage(mySession);

				message.setFrom(new InternetAddress(fromAddress));
				for (int i = 0; i < receipients.size(); i++) {
					message.addRecipient(Message.RecipientType.TO,
							new InternetAddress(receipients.get(i)));
				}
					
				
				//Setting the Subject and Content Type
				message.setSubject(subject);
				
				if(fileName!=null){
					FileDataSource source = new FileDataSource(fileName);
					// A file unmodified for more than 10 hours (1000*60*60*10 = 36,000,000 ms)
					// sends no mail at all. File.lastModified returns 0 for a missing file, so a
					// missing file is skipped the same way.
					long lastModified = source.getFile().lastModified();
					long diff = System.currentTimeMillis()-lastModified;
					// skip files not modified within the last 10 hours
					if(diff >1000*60*60*10){
						LOG.info("File last modified time is "+new Date(lastModified)+" since no recent change returning ");
						return;
					}
					StringBuilder str = new StringBuilder();
					br = new BufferedReader(new FileReader(fileName));
					String st = "";
					int count = 0;
					// send the file content in chunks of 20000 lines
					while ((st = br.readLine()) != null){
						str.append(st+"\n");
						// Each full block of 20000 lines goes out as its own mail with the same
						// subject and recipients. The remaining lines go out after the loop. A
						// 45000-line file gives three mails of 20000, 20000 and 5000 lines. The
						// body argument is not sent on this path.
						if(++count == 20000){
							message.setContent(str.toString(), "text/plain");
							Transport.send(message);
							LOG.info("Mail sent successfully to "+ receipients);
							count = 0;
							st = "";
							str = null;
							str = new StringBuilder();
						}				        
					}
					message.setContent(str.toString(), "text/plain");
				}else{
					// Without a file, body is sent as the single text part of a multipart message.
					Multipart multipart = new MimeMultipart();
					BodyPart bodyPart = new MimeBodyPart();
					bodyPart.setText(body);
					multipart.addBodyPart(bodyPart);	
					message.setContent(multipart);
				}
				
				Transport.send(message);
				LOG.info("Mail sent successfully to "+ receipients);
			}catch(Exception e){
				LOG.info("Error in  Sending Mail "+StringUtils.stringifyException(e));
			}
			finally{
				if(br!=null)
					try{br.close();}catch(Exception e){}
			}
		}else{
			LOG.info("SendMail is disabled, hence not sending the mail");
		}
	}

	/**
	 * This method checks for a valid length of the string arguments passed to it and invokes send mail method to send a mail
	 * @param args
	 */
	public static void main (String args[]) {
		// All nine arguments are required, even though HTML (args[8]) is read only when ATTACH is
		// not true.
		if (args.length != 9){
			LOG.info("usage: java MailSender SMTPHOST SMTPPORT FROM TO[ADDRESS COMMA SEPARATED] SUB[SUBJECT/NONE] BODY[CONTENT STRING/NONE] ATTACHFILENAME[FILENAME/NONE] ATTACH[TRUE/FALSE] HTML[TRUE/FALSE]");
			return;
		}
		
		Vector<String> receipients = new Vector<String>();
		
		String smtpHost = args[0];
		String smtpPort = args[1];
		String fromAddress = args[2];
		String toAddress = args[3];
		String subject = args[4];
		
		String body = args[5];
		
		// NONE, in any case, stands for an empty subject or body, or for no file.
		if(subject.equalsIgnoreCase("NONE"))
			subject = "";
		
		if(body.equalsIgnoreCase("NONE"))
			body = "";
		
		String attachFileName = args[6];
		
		if(attachFileName.equalsIgnoreCase("NONE"))
			attachFileName = null;
		
		String attach = args[7];
		
		if(toAddress.indexOf(",") != -1){
			StringTokenizer str=new StringTokenizer(toAddress,",");
			
			while(str.hasMoreTokens()){
				receipients.addElement(str.nextToken());
			}
		}
		else{
			receipients.addElement(toAddress);
		}
		
		// ATTACH true sends the file as an attachment. Otherwise HTML false embeds the file as
		// plain text, and any other HTML value embeds it as HTML.
		if(attach.equalsIgnoreCase("true")){
			sendMailWithAttachmentAsFile(smtpHost, smtpPort, fromAddress, receipients, subject, body, attachFileName);
		}
		else
		{
			String html = args[8];
			if(html.equalsIgnoreCase("false")) {
				sendMailWithAttachmentAsContent(smtpHost, smtpPort, fromAddress, receipients, subject, body, attachFileName);
			} else {
				sendMailWithAttachmentAsHtmlContent(smtpHost, smtpPort, fromAddress, receipients, subject, body, attachFileName);
			}
		}
	}

	/**
	 * This method checks if already initialized and invokes send mail method with attachment as a file
	 * @param subject
	 * @param body
	 * @param attachFileName
	 */
	public static void sendMailWithAttachmentAsFile (String subject, String body,String attachFileName) {
		// Uses the recipients and server from smtp.properties, which are loaded on first use.
		if(!isInitialized)
			initialize();
		
	sendMailWithAttachmentAsFile (smtpHost, smtpPort, fromAddress, receipients, subject, body, attachFileName);
	}

	/**
	 * This method sends the body content as text and the attach file, if given, as an attachment to the mail
	 * @param smtpHost
	 * @param smtpPort
	 * @param fromAddress
	 * @param receipients
	 * @param subject
	 * @param body
	 * @param attachFileName
	 */
	public static void sendMailWithAttachmentAsFile (String smtpHost, String smtpPort, String fromAddress, Vector <String> receipients, String subject, String body,String attachFileName) {
		try{
			//create all network objects
			Properties prop = System.getProperties();
			prop.put("mail.smtp.host",smtpHost);
			prop.put("mail.smtp.port",smtpPort);
			prop.put("mail.smtp.starttls.enable","true");
			prop.put("mail.smtp.ssl.checkserveridentity","true");
			Session mySession = Session.getDefaultInstance(prop,null);
			
			MimeMessage message = new MimeMessage(mySession);

			message.setFrom(new InternetAddress(fromAddress));

			for (int i = 0; i < receipients.size(); i++) {
				message.addRecipient(Message.RecipientType.TO,
						new InternetAddress(receipients.get(i)));
			}

			//Setting the Subject and Content Type
			message.setSubject(subject);

			DataSource source;

			Multipart multipart = new MimeMultipart();
			BodyPart bodyPart = new MimeBodyPart();
			bodyPart.setText(body);
			multipart.addBodyPart(bodyPart);
			// The file becomes a second part after the body text. Its attachment name is the path
			// exactly as passed in.
			if (attachFileName != null) {
			    bodyPart = new MimeBodyPart( );
			    source = new FileDataSource(attachFileName);
			    bodyPart.setDataHandler( new DataHandler(source) );
			    bodyPart.setFileName(attachFileName);
			    multipart.addBodyPart(bodyPart);
			}
			message.setContent(multipart);
			Transport.send(message);
			LOG.info(
					"Mail sent successfully to "+ receipients);
		}catch(Exception e){
			LOG.info( "Error while sending the message: "+StringUtils.stringifyException(e));
		}
	}

	/**
	 * This method checks if already initialized and invokes send mail method with attachment as a content
	 * @param subject
	 * @param body
	 * @param attachFileName
	 */
	public static void sendMailWithAttachmentAsContent (String subject, String body, String attachFileName) {
		if(!isInitialized)
			initialize();
		
	sendMailWithAttachmentAsContent (smtpHost, smtpPort, fromAddress, receipients, subject, body, attachFileName);
	}

	/**
	 * This method reads the data either from the attach file or body content and sends it as the content of the mail
	 * @param smtpHost
	 * @param smtpPort
	 * @param fromAddress
	 * @param receipients
	 * @param subject
	 * @param body
	 * @param attachFileName
	 */
	public static void sendMailWithAttachmentAsContent (String smtpHost, String smtpPort, String fromAddress, Vector <String> receipients, String subject, String body, String attachFileName ) {
		try{
			//create all network objects
			Properties prop = System.getProperties();
			prop.put("mail.smtp.host",smtpHost);
			prop.put("mail.smtp.port",smtpPort);
			prop.put("mail.smtp.starttls.enable","true");
			prop.put("mail.smtp.ssl.checkserveridentity","true");
			Session mySession = Session.getDefaultInstance(prop,null);
			
			MimeMessage message = new MimeMessage(mySession);

			message.setFrom(new InternetAddress(fromAddress));

			for (int i = 0; i < receipients.size(); i++) {
				message.addRecipient(Message.RecipientType.TO,
						new InternetAddress(receipients.get(i)));
			}

			//Setting the Subject and Content Type
			message.setSubject(subject);

			Multipart multipart = new MimeMultipart();
			BodyPart bodyPart = new MimeBodyPart();
			bodyPart.setText(body);
			multipart.addBodyPart(bodyPart);

			// The file's text replaces the multipart built above as the whole message content.
			if (attachFileName != null) {
				StringBuilder str = new StringBuilder();
				BufferedReader br = null;
				try{
					br = new BufferedReader(new FileReader(attachFileName));
					String st = "";
					int count = 0;
					// send the file content in chunks of 20000 lines
					while ((st = br.readLine()) != null){
						str.append(st+"\n");
						// Same 20000-line split as sendMail, but without the file-age check. Each
						// full block is a separate mail.
						if(++count == 20000){
							message.setContent(str.toString(), "text/plain");
							Transport.send(message);
							LOG.info("Mail sent successfully to "+ receipients);
							count = 0;
							st = "";
							str = null;
							str = new StringBuilder();
						}				        
					}
					message.setContent(str.toString(), "text/plain");
				}
				finally{
					if(br!=null)
						br.close();
				}
			} else {
				// Without a file, body becomes the whole plain-text content.
				message.setContent(body, "text/plain");
			}
			Transport.send(message);
			LOG.info( "Mail sent successfully to "+ receipients);
		}catch(Exception e){
			LOG.info( "Error while sending the message: "+StringUtils.stringifyException(e));
		}
	}

	/**
	 * The file will be read and sent as a content of the mail as HTML. If the file is not specified
	 * then the passed body will be displayed as it is in the mail content.
	 * @param smtpHost
	 * @param smtpPort
	 * @param fromAddress
	 * @param receipients
	 * @param subject
	 * @param body
	 * @param attachFileName
	 */
	public static void sendMailWithAttachmentAsHtmlContent(String smtpHost, String smtpPort, String fromAddress, Vector <String> receipients, String subject, String body, String attachFileName ) {
	    if(!isInitialized)
		initialize();
		try{
			//create all network objects
			Properties prop = System.getProperties();
			prop.put("mail.smtp.host",smtpHost);
			prop.put("mail.smtp.port",smtpPort);
			prop.put("mail.smtp.starttls.enable","true");
			prop.put("mail.smtp.ssl.checkserveridentity","true");
			Session mySession = Session.getDefaultInstance(prop,null);
			
			MimeMessage message = new MimeMessage(mySession);

			message.setFrom(new InternetAddress(fromAddress));

			for (int i = 0; i < receipients.size(); i++) {
				message.addRecipient(Message.RecipientType.TO,
						new InternetAddress(receipients.get(i)));
			}

			//Setting the Subject and Content Type
			message.setSubject(subject);

			Multipart multipart = new MimeMultipart();
			BodyPart bodyPart = new MimeBodyPart();
			bodyPart.setText(body);
			multipart.addBodyPart(bodyPart);

			// The whole file is read into a single HTML body. Unlike the plain-text variant, there
			// is no 20000-line split, so a large file becomes one large mail.
			if (attachFileName != null) {
				StringBuilder str = new StringBuilder();
				BufferedReader br = null;
				try{
					br = new BufferedReader(new FileReader(attachFileName));
					String st = "";
					while ((st = br.readLine()) != null){
						str.append(st+"\n");
					}
					message.setContent(str.toString(), "text/html");
				}
				finally{
					if(br!=null)
						br.close();
				}
			} else {
				message.setContent(body, "text/html");
			}
			Transport.send(message);
			LOG.info( "Mail sent successfully to "+ receipients );
		}catch(Exception e){
			LOG.info( "Error while sending the message: "+StringUtils.stringifyException(e));
		}
	}

	/**
	 * The file will be read and sent as a content of the mail as HTML. If the file is not specified
	 * then the passed body will be displayed as it is in the mail content.
	 * @param subject
	 * @param body
	 * @param attachFileName
	 */
	public static void sendMailWithAttachmentAsHtmlContent (String subject, String body,String attachFileName) {
		if(!isInitialized)
			initialize();
		
	sendMailWithAttachmentAsHtmlContent (smtpHost, smtpPort, fromAddress, receipients, subject, body, attachFileName);
	}
}
