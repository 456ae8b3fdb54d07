package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;

/**
 * Command to provision the device with the mandatory security policies. 
 */
public final class ProvisionCommand extends ActiveSyncCommand
{
	private String policyKey2 = "";
	private ItemBatch policy = null;
	private boolean remoteWipe = false;
	
	/**
	 * Creates a new instance of the command. This creates a command used to initially provision
	 * the security settings that will be enforced on the server.
	 * @param policyCollection Collection of policy items.
	 */
	public ProvisionCommand(ItemBatch policyCollection)
	{
		super();
		
		// Both constructors reject null, so policy is never null in writeBody or parseResponse.
		if (policyCollection == null)
		{
			throw new IllegalArgumentException("policy may not be null");
		}
		
		policy = policyCollection;
	}
	
	/**
	 * Creates a new instance of the command. This creates a command used to re-provision
	 * the security settings that will be enforced on the server.
	 * @param policyCollection Collection of policy items.
	 * @param currentPolicyKey The current key of the security policy.
	 */
	public ProvisionCommand(ItemBatch policyCollection, String currentPolicyKey)
	{
		super();
		
		if (policyCollection == null)
		{
			throw new IllegalArgumentException("policy may not be null");
		}
		
		// A non-empty key makes writeBody send that key with status 1; an empty or null key sends
		// only the policy type.
		policyKey2 = currentPolicyKey;
		policy = policyCollection;
	}
	
	/**
	 * Name of the command
	 * @return String
	 */
	public final String getCommandName()
	{
		return "Provision";
	}
	
	/**
	 * Gets the policy key for the security policy enforced on the server.
	 * @return Key value. This value is only valid after a call to {@link #parseResponse(WbxmlReader)}.
	 */
	public final Object getResult()
	{
		return policyKey2;
	}
	
	/**
	 * Sets the Remote Wipe flag if the device should be reset.
	 */
	public final void setRemoteWipe()
	{
		remoteWipe = true;
	}

	/**
	 * writes the root body of the command
	 * @param outputStream Stream to write the body data to.
	 */
	protected final void writeBody(WbxmlWriter outputStream) throws IOException
	{
		outputStream.startElement(3589);
		
		outputStream.startElement(3590);
		
		outputStream.startElement(3591);
		
		// protocolMode 1 asks for an XML provisioning document; any other mode asks for WBXML.
		if (serverInfo.protocolVersion == 1)
		{
			outputStream.writeString(3592, "MS-WAP-Provisioning-XML");
		}
		else
		{
			outputStream.writeString(3592, "MS-EAS-Provisioning-WBXML");
		}
		
		if (StringUtil.isNullOrEmpty(policyKey2) == false && policy != null)
		{
			outputStream.writeString(3593, policyKey2);
			outputStream.writeNumber(3595, 1);
		}
		
		// Closes the two inner elements, so the remote wipe element is written inside the
		// outermost one.
		outputStream.endElement();
		outputStream.endElement();
		
		// The remote wipe status is only sent after setRemoteWipe has been called.
		if (remoteWipe == true)
		{
			outputStream.startElement(3596);
			outputStream.writeNumber(3595, 1);
			outputStream.endElement();
		}
		
		outputStream.endElement();
	}
	
	/**
	 * parses the ActiveSync response
	 * @param inputStream Stream to read the response from.
	 */
	protected final void parseResponse(WbxmlReader inputStream)
	{
		String curKey = "";
		String curPolicyType = "";
		XmlTreeBuilder builder = null;
			
		while (inputStream.advance() == true)
		{
			if (inputStream.getNodeType() == 1)
			{
				switch (inputStream.getTagId())
				{
					case 3592:
						inputStream.advance();
						// The type must come before the policy data. If no type has been read yet,
						// it is still "" and the data is parsed as XML.
						curPolicyType = inputStream.getValue();
						break;
					case 3593:
						inputStream.advance();
						curKey = inputStream.getValue();
						break;
					case 3594:
						// policy data that is not WBXML is an XML provisioning document
						if (curPolicyType.equalsIgnoreCase("MS-EAS-Provisioning-WBXML") == false)
						{
							// Existing items are cleared so the XML document replaces the policy
							// instead of adding to it.
							policy.items.removeAllElements();
							inputStream.advance();
							builder = new XmlTreeBuilder(new InputStreamReader(new ByteArrayInputStream(inputStream.getValue().getBytes())));
							
							try
							{
								builder.parse();
							}
							catch (PositionalException xe)
							{
								AppLog.logErrorWithThrowable("Parsing wap-provisioningdoc", xe);
							}
							catch (IOException ioe)
							{
								AppLog.logWarnWithThrowable("Parsing wap-provisioningdoc", ioe);
							}
							
							// This runs even after a parse error is logged, using whatever root
							// the builder holds.
							applyPolicyNode(builder.getRoot(), policy);
						}
						break;
					case 3596:
						// The element's presence alone sets the flag; its content is not read.
						policy.flag = true;
						break;
					case 3595:
						inputStream.advance();
						setStatus(inputStream.getValue());
						break;
					case 3597:
						// Clears earlier items so the WBXML values that follow form the whole
						// policy.
						policy.items.removeAllElements();
						break;
					case 3598:
						// Empty elements add no item. Only "1" counts as true.
						if (inputStream.isEmpty() == false)
						{
							inputStream.advance();
							policy.items.addElement(new FlaggedItem(1, inputStream.getValue().equals("1")));
						}
						break;
					case 3599:
						if (inputStream.isEmpty() == false)
						{
							inputStream.advance();
							policy.items.addElement(new FlaggedItem(2, inputStream.getValue().equals("1")));
						}
						break;
					case 3613:
						if (inputStream.isEmpty() == false)
						{
							inputStream.advance();
							policy.items.addElement(new FlaggedItem(8, inputStream.getValue().equals("1")));
						}
						break;
					case 3604:
						if (inputStream.isEmpty() == false)
						{
							inputStream.advance();
							// Integer.parseInt is not caught here, so a non-numeric value ends
							// parsing with a NumberFormatException.
							policy.items.addElement(new IndexedEntry(3, Integer.parseInt(inputStream.getValue())));
						}
						break;
					case 3605:
						if (inputStream.isEmpty() == false)
						{
							inputStream.advance();
							policy.items.addElement(new IndexedEntry(4, Integer.parseInt(inputStream.getValue())));
						}
						break;
					case 3606:
						if (inputStream.isEmpty() == false)
						{
							inputStream.advance();
							policy.items.addElement(new IndexedEntry(5, Integer.parseInt(inputStream.getValue())));
						}
						break;
					case 3609:
						if (inputStream.isEmpty() == false)
						{
							inputStream.advance();
							policy.items.addElement(new IndexedEntry(6, Integer.parseInt(inputStream.getValue())));
						}
						break;
					case 3610:
						if (inputStream.isEmpty() == false)
						{
							inputStream.advance();
							policy.items.addElement(new IndexedEntry(7, Integer.parseInt(inputStream.getValue())));
						}
						break;
				}
			}
		}
			
		// The key is stored only after the whole response is read. The last key seen wins, and ""
		// is stored when none appears.
		policyKey2 = curKey;
	}
	
	/**
	 * Walks the tree depth-first. Only leaf "parm" elements with both a name and a value add
	 * items.
	 */
	private void applyPolicyNode(Element xmlPolicy, ItemBatch policy)
	{
		if (xmlPolicy.getChildren().size() > 0)
		{
			for (Enumeration e = xmlPolicy.getChildren().elements(); e.hasMoreElements(); )
			{
				applyPolicyNode((Element)e.nextElement(), policy);
			}
			
			// RemoteWipe is checked only on elements that have children, after those children are
			// applied.
			if (xmlPolicy.getName().equals("RemoteWipe"))
			{
				policy.flag = true;
			}
			
			return;
		}
		
		if (xmlPolicy.getName().equals("parm") == false)
		{
			return;
		}
		
		String parmName = xmlPolicy.getAttribute("name");
		String parmValue = xmlPolicy.getAttribute("value");
		
		if (StringUtil.isNullOrEmpty(parmName) || StringUtil.isNullOrEmpty(parmValue))
		{
			return;
		}
		
		if (parmName.equals("4131"))
		{
			// This flag is true when the value is "0", unlike the WBXML path, which tests for "1".
			policy.items.addElement(new FlaggedItem(1, parmValue.equals("0")));
		}
		else if (parmName.equals("4133"))
		{
			// not applied
		}		
		else if (parmName.equals("AEFrequencyValue"))
		{
			// value is given in minutes, stored in seconds
			policy.items.addElement(new IndexedEntry(4, (Integer.parseInt(parmValue) * 60)));
		}
		else if (parmName.equals("CodewordFrequency"))
		{
			// not applied
		}
		else if (parmName.equals("DeviceWipeThreshold"))
		{
			// Integer.parseInt throws on a non-numeric value; nothing here catches it.
			policy.items.addElement(new IndexedEntry(5, Integer.parseInt(parmValue)));
		}
		else if (parmName.equals("MinimumPasswordLength"))
		{
			policy.items.addElement(new IndexedEntry(3, Integer.parseInt(parmValue)));
		}
		else if (parmName.equals("PasswordComplexity"))
		{
			policy.items.addElement(new FlaggedItem(2, parmValue.equals("0")));
		}
	}
}
