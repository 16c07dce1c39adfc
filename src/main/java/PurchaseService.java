import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * This class is responsible for the communications and transactions with the 
 * payment service
 *
 */
class PurchaseService implements Runnable 
{    
  private static MIDlet midlet; 
  
  /** Persistent record repository.*/
  private static RecordStore recordStore = null;      
  
  public static int requestType = 0; //0=init 1= validation, 2=load game info, 3=sms purchase
  
  /** Indicates whether the game is paid. */
  public static boolean paid = false;
  
  /** The user ID given by the payment service. */
  public static int userId = 0;
  
  /** The transaction number checksum. */
  private static int checksum;
  
  /** The POST request data. */
  public static StringBuffer postData = new StringBuffer("");
  
  /** The service URL of the current request. */
  public static StringBuffer url = new StringBuffer("");
  
  /** The country codes list. */
  public static StringBuffer[] countryCodes;
  
  public static StringBuffer[] smsNumbers;
  
  public static StringBuffer[] prices;
  
  /** URL of the server */
  private static String baseUrl = "http://www.games.example/"; 
  
  /** The response code sent by the server. */
  public static int responseCode = 0;
  
  /** The selected country index. */
  public static int countryIndex = 0;
  
  /** The application's ID number. */
  public static int gameId = -1;
  
  /** The client ID given by the payment service. */
  public static int clientId = -1;
  
  /** The client password given by the payment service. */
  public static int clientPassword = -1;
  
  public static boolean running = false;
  public static boolean finished = false;
  public static boolean needsPurchase = false;
  public static boolean hasTrialLeft = true;
  public static boolean loaded = false;  
  public static int retryDelay = 0;
  private Object lock;
  public static Thread worker;
  
  /**
   * Constructs a new PurchaseService instance. 
   * @param client The MIDlet instance that launched this application.
   * @param clientId The client ID given by the payment service.
   * @param gameId The application ID number.
   */
  PurchaseService(MIDlet client, int clientId, int gameId) 
  {
    midlet = client;
    this.clientId = clientId;
    this.gameId = gameId; 
    this.lock = new Object();
  }
  
  /**
   * Reads the stored payment status. 
   * On the first run the three records (user ID, checksum and trial counter)
   * are created. Otherwise the user ID is read and, if one is set, the
   * checksum is verified to decide whether the game is paid. The trial
   * counter is then decremented and reset to 3 when it runs out.
   * @return 0 on success, 1 if reading the record store failed,
   * 2 if closing it failed. 
   */
  public int initPayment() 
  {
	System.out.println("InitPayment");  
	int ret = 0;
	paid = false;
	needsPurchase = false;
	userId = 0;
	StringBuffer storeName = new StringBuffer("SWARE");
    try 
    {      
      openStore(storeName);
      
      // Initialize data for the first time
      if (recordStore.getNumRecords() == 0) 
      {
        paid = false;
                 
        // Write three records
        byte value[] = {'0','0','0','0','0','0','0','0'};
        recordStore.addRecord(value, 0, 8);
        recordStore.addRecord(value, 0, 8);
        recordStore.addRecord(value, 0, 1);
        hasTrialLeft = true;
      }
      else
      {
        // Read user ID from record store
        byte record[] = recordStore.getRecord(1);
        userId = Integer.parseInt(new String(record));
        record = null;
        
        // Check if user has a user id
        if (userId != 0) 
        {
          // Read checksum from record store
          record = recordStore.getRecord(2);
          checksum = Integer.parseInt(new String(record));
          record = null;                   
          
          // Check if checksum is valid
          if (checksum == 0)
          {
            needsPurchase = true; // init first purchase request
          }		      
          else if (verifyCode()) 
          {
            // Make sure that the user has not simply editted the user id
            paid = true;
          }
          else
          {
        	needsPurchase = true;  
          }    
        }        
        
        // Read number of tries from record store
        byte record2[] = recordStore.getRecord(3);			
        int tries = Integer.parseInt(new String(record2));
        record2 = null;
        
        if (tries <= 0)
        {
          hasTrialLeft = true;
          needsPurchase = false;
        }
        else
        {
          tries--; // substract 1 try	    	 
	      if (tries <= 0)
          {
            hasTrialLeft = true;
	        tries = 3; // prepare to count 3 more tries
          }
          else
            hasTrialLeft = false;
      	  
          // Write tries to record store
          StringBuffer inTries = new StringBuffer("");
          inTries.append(tries);
          recordStore.setRecord(3, inTries.toString().getBytes(), 0, inTries.length());
        }
        record2 = null;
      }    
    } 
    catch (Exception ex) 
    {
      // Storage error
    	ret = 1;
    }
    
    try 
    {
      closeStore();
    } 
    catch (Exception ex) 
    {
      // Storage error
       ret = 2;
    }
    
    return ret;
  }
  
  /**
   * Try to open the record store with the given name, creating it if
   * it does not exist.
   * @throws RecordStoreException 
   */
  private static void openStore(StringBuffer storeName)    
	  throws RecordStoreException 
  {
	  if(recordStore == null)
       recordStore = RecordStore.openRecordStore(storeName.toString(), true);
  }
  
  /**
   * Try to close the record store if it is open.
   * @throws RecordStoreException 
   */
  private static void closeStore()
	  throws RecordStoreException 
  {
    if(recordStore != null) 
    {
    	recordStore.closeRecordStore();
	    recordStore = null;
    }
  }  
  
  /**
   * Checks if the user has paid by verifying the checksum against
   * the user id.
   * @return <code>true</code> if the checksum is valid, <code>false</code> otherwise.
   */
  private boolean verifyCode() 
  {
    return ((userId+1)*4+2 == checksum);
  }
  
  /**
   * Creates a connection to HTTP server and sends a request to validate the 
   * paid status for the current user id.
   */
  public void requestValidation() 
  {       
    requestType = 1;
    prepareRequest();
    url.append("purc/vallic.php");
    worker.start();  	
  }
  
  /**
   * Creates a connection to HTTP server and sends a request to fetch
   * the list of purchase options for the user.
   */
  public void buy() 
  {
    requestType = 2;
    
    if(loaded)
    {
      // If the country list is loaded by a previous request, then skip doing it again 
      running = false;
	  responseCode = 0;
      finished = true;		  		  
    }
    else
    {		
	  prepareRequest();
	  url.append("purc/buy.php");
	  worker.start();
    }        
  }
  
  /**
   * Prepares the payload and url for a request.
   */
  public void prepareRequest() 
  {
    if (postData.length() > 0)
      postData.delete(0, postData.length());
    
    if (url.length() > 0)
        url.delete(0, url.length());
    
    // Prepare request data
    postData.append("gid=");
    postData.append(gameId);      
    postData.append("&cid=");     
    postData.append(clientId);    
    postData.append("&cpw=");     
    postData.append(clientPassword);  
    postData.append("&uid=");     
    postData.append(userId);      
    
    url.append(baseUrl);
                      
    running = true;
    responseCode = 0;    
    finished = false;       
    worker = null;
    worker = new Thread(this);     
  }
  
  /**
   * The thread worker method.
   */
  public void run() 
  {
    HttpConnection connection = null;
    DataInputStream ds = null;
    DataOutputStream dos = null;
    StringBuffer inputBuffer = new StringBuffer();    
    int data = 0;
    
    Thread.currentThread();
    
    if(inputBuffer.length() > 0)
      inputBuffer.delete(0, inputBuffer.length());    
        
    while (worker == worker && running) 
    {	
      if(requestType == 3)
      {
   	    // Send SMS purchase message    	  
    	sendSms();
      }
      else
      {     	  
      // Open connection to server, send request and check response
        try 
        {     
          if(this.retryDelay != 0)
          {
  	        synchronized(lock)
  	        {
  	          try 
  	          {
	            lock.wait(45000);
	            
                this.wait(this.retryDelay);
  	          } 
  	          catch (InterruptedException e) 
  	          {
		        //do nothing
	          }
  	        }  
  	        
  	        this.retryDelay = 0;
          }
          
          // Open HTTP connection to the server
          connection = (HttpConnection)Connector.open(url.toString());
          
          // HTTP request parameters
          connection.setRequestMethod("POST");
          connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");               
          
          // Send POST data
          dos = connection.openDataOutputStream();          
          dos.write(postData.toString().getBytes());                   
          dos.close();
          
          // Read response from server
          ds = new DataInputStream(connection.openInputStream());
          
          while( (data = ds.read()) != -1 )
          {
          	inputBuffer.append((char)data);
          }
        } 
        catch (Exception e) 
        {
          // Error: unknown host or could not open connection      	
      	  System.out.println("Error1" + e.getMessage());
          responseCode = -1;          
        }               
        
        try
        {
          // Check response code (first 3 characters of the response)
          if (inputBuffer.length() <= 0)
          {
            responseCode = 2;
            System.out.println("Error2");
          }
          else
            responseCode = Integer.parseInt(inputBuffer.toString().substring(0, 3));  
        }
        catch(Exception e)
        {
          System.out.println("Error3");
          responseCode = -1;
        }
        
        try
        {
          if(connection != null)
            connection.close();
          
          connection = null;
        }
        catch(IOException e)
        {
          // Error closing connection
          System.out.println("Error4");
        }
        
        try
        {
          if(ds != null)
            ds.close();
          
          ds = null;
        }
        catch(IOException e)
        {
          // Error closing stream
    	  System.out.println("Error5");
        }
        
        try
        {
          if(dos != null)
            dos.close();
          
          dos = null;
        }
        catch(IOException e)
        {
          // Error closing stream
          System.out.println("Error6");
        }
      }
             
      running = false;      
    }
    
    // Process response from server.
    switch (requestType) 
    {
      case 1: // if validate paid code request
        if(responseCode == 0)
        {	  
          // Read checksum, save to record store and compare
          checksum = Integer.parseInt(inputBuffer.toString().substring(4, inputBuffer.length()));

          if(verifyCode())
          {
            // Checksum is valid, so the user is paid.
            this.storeValue(checksum, 2, 8);
            paid = true;
            needsPurchase = false;
          }
        }

        break;

      case 2: // load game info

        if(responseCode == 0 && inputBuffer.length() > 10)
        { 		  		  
          //gets the number of countries in the list - 4 digits
          int numCountries = Integer.parseInt(inputBuffer.toString().substring(4, 8));  		    
          int currentPos = 8;      
          int currentCountry = 0;
		      
          // Get country codes from the response
		  countryCodes = new StringBuffer[numCountries];
          data = 0;
          currentCountry = 0;

          while (currentCountry < countryCodes.length)
          {
            data = (char)inputBuffer.charAt(currentPos++);    

            if ((char)data == ',')
        		  currentCountry++;
            else
        	{
        	  if( countryCodes[currentCountry] == null )
        		countryCodes[currentCountry] = new StringBuffer();
                  	
            	countryCodes[currentCountry].append((char)data);
        	}
          } 
          
          // Get sms numbers from the response
          smsNumbers = new StringBuffer[countryCodes.length];
          data = 0;
          currentCountry = 0;

          while (currentCountry < smsNumbers.length)
          {
            data = (char)inputBuffer.charAt(currentPos++);    

            if ((char)data == ',')
        	  currentCountry++;
            else
        	{
        	  if( smsNumbers[currentCountry] == null )
        		smsNumbers[currentCountry] = new StringBuffer();
                  	
            	smsNumbers[currentCountry].append((char)data);
        	}
          } 
          
          // Get prices from the response
          prices = new StringBuffer[countryCodes.length];
          data = 0;
          currentCountry = 0;

          while (currentCountry < prices.length)
          {
            data = (char)inputBuffer.charAt(currentPos++);    

            if ((char)data == ',')
        	  currentCountry++;
            else
        	{
        	  if( prices[currentCountry] == null )
        		prices[currentCountry] = new StringBuffer();
                  	
            	prices[currentCountry].append((char)data);
        	}
          } 
          
          // Get user Id
          userId = Integer.parseInt(inputBuffer.toString().substring( currentPos, inputBuffer.length()));
          this.storeValue(userId, 1, 8);                  
	      
          // game info loaded, so load it just once
          loaded = true;
         }

        break;

      case 3: // sms purchase

        if(responseCode == 0)
        {
  	      this.retryDelay = 20000; // 20 sec. delay
	      StringBuffer storeName = new StringBuffer("SWARE");
                   
	      try 
	      {
	    	openStore(storeName);     
                           
	    	// Write 3 tries
	        StringBuffer inTries = new StringBuffer("");
	        inTries.append(3);
	        recordStore.setRecord(3, inTries.toString().getBytes(), 0, inTries.length());

	        closeStore();
                           
	        hasTrialLeft = false;                           
	      } 
          catch (Exception ex) 
	      {
	    	// Storage error                          
          }
	    }

        break;
    }    
      
    if(inputBuffer.length() > 0)
      System.out.println("X = " + inputBuffer.toString());
    
    System.out.println("A = " + userId);      
            
    this.retryDelay = 0;
    finished = true;     
    worker = null;     
  } 
  
  /**
   * Helper method to write to record store
   * @param storeValue The record store value.
   * @param recordId The recordId.
   * @param numSpaces Minimum number of spaces in record to be written.
   */
  private static void storeValue(int storeValue, int recordId, int numSpaces) 
  {
    StringBuffer storeName = new StringBuffer("SWARE");    
    StringBuffer s = new StringBuffer("");
    
    s.append(storeValue);
                    
    if(s.length() < numSpaces)
    {
      int count = numSpaces - s.length();
                        
      for(int i = 0; i < count; i++)
        s.insert(0, '0');
    }
                    
    try 
    {
      openStore(storeName);
      recordStore.setRecord(recordId, s.toString().getBytes(), 0, s.length());
      closeStore();
    } 
    catch (Exception ex) 
    {
      // Storage error                          
    }            
  }
  
  /**
   * Starts the worker thread that sends the SMS purchase message.
   */
  public void requestSmsPurchase() 
  {       
    requestType = 3;
    prepareRequest();
    url.append("purc/vallic.php");
    worker.start();  	
  }
  
  /**
   * Sends an SMS message through the network operator
   * in order to make the purchase.
   */
  public void sendSms() 
  {
    midlet.getAppProperty("SMS-Port");
    MessageConnection connection = null;
    StringBuffer smsTo = new StringBuffer("");
    StringBuffer smsBody = new StringBuffer("");
    
    smsTo.append("sms://");
    smsTo.append(smsNumbers[countryIndex]);
    
    smsBody.append("SW SWGAME");
    smsBody.append(countryCodes[countryIndex].toString().substring(0,2)); // Substring country code (first 2 chars.)
    smsBody.append(" ");
    smsBody.append(clientId);
    smsBody.append(":");
    smsBody.append(gameId);
    smsBody.append(":");
    smsBody.append(userId);				
    
    try 
    {
      connection = (MessageConnection) Connector.open(smsTo.toString());
      TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);		  
      message.setPayloadText(smsBody.toString());
      connection.send(message);        
      responseCode = 0;
    } 
    catch (Exception e) 
    {
      // Error while sending sms message (not supported by handset, user cancelled or other error, etc)
      responseCode = 1;
      System.out.println("*** SMS exception  " + e.getMessage());
    } 
    finally
    { 
      if (connection != null) 
      {          
        try 
        {
          connection.close();
        } 
        catch (Exception x) 
        {            
            System.out.println("*** SMS exception  " + x.getMessage());
        } 
        
        connection = null;
      }    
    }			
  }
}
