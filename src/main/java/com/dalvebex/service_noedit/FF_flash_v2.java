/*
 * Drives a firmware update over the device connection: a reboot command, then a byte protocol with
 * the device's loader that reads its version, sends each firmware buffer in chunks into a cache,
 * verifies and saves it, and ends with a bootstrap reset. startFlash waits for the log-off and
 * reconnect and then calls startFlashBootStrap, which runs flash and publishes the resulting
 * string resource id, progress and log through S.globals(). Every request is a 3-byte header
 * (type, length, CRC-8 of the first two bytes), optionally followed by a payload with a trailing
 * big-endian CRC-16. parseMessage reads every reply back with the same framing. writeOffset, the
 * shared flash buffer and the version fields are instance state that the load_ steps read and
 * write in the order sendFile and flash call them.
 */
package com.dalvebex.service_noedit;

import com.dalvebex.usw_movi_v2_android.Dbg;
import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;
import com.google.j2objc.annotations.AutoreleasePool;

import java.nio.charset.Charset;

public class FF_flash_v2
{
	// IDs that SYSTEM LOADED will return back to us when we connect.
	public static final long SYSTEM_LOADER_ID_MOVI = 2069206912L;
	/**
	 * When slfFwSystemID equals this value, flash ends with BL_CMD_MIMIC instead of
	 * BL_CMD_GCU_TSU_ESC.
	 */
	public static final long SYSTEM_LOADER_ID_MIMIC = -333875355L;

	// Boot loader reset commands: 15 command bytes followed by 2 bytes that receive the CRC before sending
	private static final byte BL_CMD_BOOT[]           = new byte[] { (byte)0x19, (byte)0x62, (byte)0xEA, (byte)0xC1, (byte)0x8C, (byte)0x17, (byte)0x0C, (byte)0x54,
			                      							    (byte)0x90, (byte)0x50, (byte)0xF8, (byte)0xAA, (byte)0x56, (byte)0x6A, (byte)0x82,
			                      							    (byte)0x00, (byte)0x00 };					// 2 bytes of CRC
	/**
	 * Default final reset command sent after the release files. load_BootstrapReset writes the CRC
	 * into the last two bytes of whichever array it gets, in place, so this static array keeps the
	 * most recently computed CRC.
	 */
	private static final byte BL_CMD_GCU_TSU_ESC[]    = new byte[] { (byte)0x04, (byte)0xD7, (byte)0x13, (byte)0xDA, (byte)0x03, (byte)0x2F, (byte)0x7D, (byte)0xBF,
			                      							    (byte)0xF1, (byte)0x36, (byte)0x94, (byte)0x43, (byte)0x6F, (byte)0xE9, (byte)0xCE,
			                      							    (byte)0x00, (byte)0x00 };					// 2 bytes of CRC
	private static final byte BL_CMD_MIMIC[]          = new byte[] { (byte)0x86, (byte)0x87, (byte)0xED, (byte)0xF9, (byte)0x9F, (byte)0xFB, (byte)0xC1, (byte)0x8B,
	   			                      							    (byte)0xBA, (byte)0x06, (byte)0x67, (byte)0x19, (byte)0x42, (byte)0x5D, (byte)0x2C,
	   			                      							    (byte)0x00, (byte)0x00 }; 					// 2 bytes of CRC

	// used by all
    private static final int CRC_TIMEOUT = 30 * 1000;

    // used by host and device
    private static final byte ACK = 0;
    /**
     * ACK and NAK replies carry a single data byte equal to the opcode they answer, and every wait
     * loop matches on that byte.
     */
    private static final byte NAK = 1;
    private static final byte BOOTSTRAP_RESET = 2;
    private static final byte READ_VERSION = 4;
    private static final byte ECHO_VERSION = 3;
    private static final byte CREATE_CACHE = 5;
    private static final byte SAVE_CACHE = 6;
    private static final byte WRITE_DATA = 7;
    private static final byte VERIFY_CACHE = 8;
    private static final byte ECHO_POSITION = 9;
    private static final byte GET_POSITION = 10;
    private static final byte SET_POSITION = 11;
    private static final byte ECHO_SIZE = 12;
    private static final byte GET_SIZE = 13;
    private static final byte SET_SIZE = 14;

    /**
     * Serves in startFlash both as the limit for the reconnect wait and as slfProgressMax, because
     * progress there is reported in elapsed milliseconds.
     */
    private static final int REBOOT_TIMEOUT = 30 * 1000;

    /**
     * In-memory form of one reply decoded by parseMessage: the header's type byte and the payload,
     * with its CRC already checked and removed.
     */
    class ble_message
    {
        public byte type;
        public byte[] data = new byte[0]; // stays empty for a message with no payload
    }

    /**
     * Next byte of slfFlashBuffer to send. sendChunkAutorelease advances it before the ACK
     * arrives, and load_ReSyncPosition can replace it with the position the device reports.
     */
    private long writeOffset = 0;
    /**
     * Loader version from the last successful load_ReadVersion. flash passes it to needsUpdating
     * to decide whether the system loader itself is sent.
     */
    private long major, minor, revision;
    
    // data bytes per write chunk
    private static final byte bridge_max = 112;

    /**
     * Returns true as soon as one entry of slfFwList needs updating; an empty list gives false.
     * Entries flagged revertFw are not considered here, unlike in flash.
     */
    public static boolean shouldUpdate()
    {
    	boolean result = false;

    	for(ReleaseStructure rs : S.globals().slfFwList)
    	{
    		if( rs.needsUpdating() )
    		{
    			result = true;
    			break;
    		}
    	}

    	return result;
    }
    
    /**
     * Sends a reboot command, then busy-waits for the device to log off and the link to be
     * connected again, reporting elapsed milliseconds as progress. Flashing begins only if that
     * happens within REBOOT_TIMEOUT; otherwise the operation is cleared and the bootstrap error id
     * is published.
     */
    @AutoreleasePool public void startFlash()
    {
    	// Tell system to reboot
        byte []rebootCommand = new byte[2];
        rebootCommand[0] = (byte)0xD1;
        rebootCommand[1] = 0x04;
        S.comms().sendPacketTerm(rebootCommand);
    	
    	// Wait for logoff/reconnection
        S.globals().slfResultRID = null;
    	log( "Waiting for log off and re-connect" );
    	S.globals().slfProgressMax = REBOOT_TIMEOUT;
    	Stopwatch timer = new Stopwatch();
    	// The loop exits only when both conditions hold at once: not logged on and connected.
    	while( S.globals().isLoggedOn() || !S.globals().connected )
    	{
    		S.globals().slfProgress = (int)timer.getElapsed();
    		if( timer.hasElapsed( REBOOT_TIMEOUT ) )
    		{
    			log( "Failed to log off or re-connect" );
    			S.globals().slfOperation = 0;
    			S.globals().slfResultRID = R.string.firmware_error_v2_bootstrap ;
    			return;
    		}
    	}
    	log( "Reboot complete - flashing " );
		startFlashBootStrap();
    }
    
    /**
     * Runs the CRC self-test first, so a broken CRC routine throws before any traffic is sent. It
     * then runs flash and publishes its result id. slfOperation and progress are cleared whatever
     * the result.
     */
    @AutoreleasePool public void startFlashBootStrap()
    {
    	CRC.test();
    	
		Stopwatch sw = new Stopwatch();
    	// Cleared before flash runs, because the result is only assigned once flash returns.
    	S.globals().slfResultRID = null;
    	S.globals().slfResultRID = flash();
    	S.globals().slfOperation = 0;
    	S.globals().slfProgress = 0;
    	log( "Firmware update complete " + sw.getElapsed() + "ms" );
    }
    
    /**
     * Returns a string resource id. firmware_done_v2 is returned only when every selected file was
     * sent and the final bootstrap reset was acknowledged. If the loader itself needs updating,
     * only the loader is sent, followed by BL_CMD_BOOT, and the release list is not sent in this
     * call.
     */
    private int flash()
    {
        int result = R.string.firmware_done_v2; // default SUCCESS

        S.comms().setupStream( true );
        S.globals().logonState = 5;
        // Progress here is in thousandths. sendFile resets it for each file, and load_VerifyCache
        // switches it to milliseconds.
        S.globals().slfProgressMax = 1000;
        S.globals().slfProgress = 1;
        
        do // while (false) construct, allows breaking out early
        {
            // Verify system loader
            if( load_ReadVersion() == false )
            {
            	result = R.string.firmware_error_v2;
                break;
            }

            // create the cache
            if( load_CreateCache( true ) == false )
            {
            	result = R.string.firmware_error_v2_cache;
                break;
            }

            // SystemLoader can be null
            if( S.globals().slfFwSystemLoader != null && S.globals().slfFwSystemLoader.needsUpdating(major, minor, revision) )
            {
                // Transfer file to system loader
                if( sendFile( S.globals().slfFwSystemLoader ) == false )
                {
                	// A failed transfer ends the update with no bootstrap reset.
                	result = R.string.firmware_error_v2;
                	break;
                }

                // bootstrap reset to jump to new firmware
                // After the system loader itself is sent, flash ends here without sending the
                // release files. Even a reset that succeeds returns
                // firmware_error_v2_system_loader.
                if( load_BootstrapReset( BL_CMD_BOOT ) )
                {
                	result = R.string.firmware_error_v2_system_loader;
                }
                else
                	result = R.string.firmware_error_v2;
                break;
            }
            else
            	log( "System Loader okay continuing... " );
            
            // Which files go depends on slfOperation. At 8 every entry is sent; otherwise only
            // entries that need updating or are flagged revertFw are sent. A failed transfer
            // returns at once, so the final reset below is skipped.
            for(ReleaseStructure rs : S.globals().slfFwList)
            {
            	if( S.globals().slfOperation == 8 )
            	{
	                log( "Including " + rs.paramName + " (all files transferred in bootstrap mode)" );
                    if( sendFile(rs) == false )
                    {
                    	return R.string.firmware_error_v2;
                    }
            	}
            	else if( rs.needsUpdating() )
	            {
	                log( "Checking if " + rs.paramName + " needs updating... " );

	                // Transfer file to system loader
	                if( sendFile(rs) == false )
	                {
	                	return R.string.firmware_error_v2;
	                }
	            }
            	else if( rs.revertFw == true )
            	{
	                log( "Reverting " + rs.paramName );

	                // Transfer file to system loader
	                if( sendFile(rs) == false )
	                {
	                	return R.string.firmware_error_v2;
	                }
             	}
             	
            }
            
            // Bootstrap reset
            byte[] bootstrapResetCommand = BL_CMD_GCU_TSU_ESC;
           	// A MIMIC system ID selects BL_CMD_MIMIC; every other ID keeps BL_CMD_GCU_TSU_ESC.
           	if(S.globals().slfFwSystemID == SYSTEM_LOADER_ID_MIMIC )
            	bootstrapResetCommand = BL_CMD_MIMIC;
           	if( load_BootstrapReset( bootstrapResetCommand ) == false )
            	result = R.string.firmware_error_v2;
            else
            {
            	result = R.string.firmware_done_v2;
            }
            break;
        }
        while(false);

        return result;
    }

    /**
     * Makes the release's buffer the shared slfFlashBuffer and runs the four loader steps in
     * order. The && stops at the first failure, so a NAKed write, for example, skips verify and
     * save. A null buffer fails without any traffic.
     */
    @AutoreleasePool private boolean sendFile(ReleaseStructure rs)
    {
        boolean result = false;

        // Reset progress bar
        S.globals().slfProgressMax = 1000;
        S.globals().slfProgress = 1;

        // load local copy
        S.globals().slfFlashBuffer = rs.flashBuffer;
        writeOffset = 0;

        if( S.globals().slfFlashBuffer == null )
        {
        	log( "FAIL! Invalid binary [" + rs.pathName + "]" );
        }
        else
        {
            log( " -- [" + rs.pathName + "] --" );

            result = load_CreateCache( false ) && load_WriteData() && load_VerifyCache() && load_SaveCache( rs.pathName );
        }

        return result;
    }

    /**
     * Asks the loader for its version, up to 10 times. An attempt is retried only if no fitting
     * ECHO_VERSION arrives within parseMessage's 2000 ms; a failed send or a wrong system ID ends
     * at once with false. The 8-byte reply is read big-endian: bytes 0-3 are the ID, byte 4 major,
     * byte 5 minor, bytes 6-7 revision.
     */
    @AutoreleasePool private boolean load_ReadVersion()
    {
        // Create request message
    	byte[] tx_header = new byte[] { READ_VERSION, 0, 0 };
    	// The header CRC-8 covers only the type and length bytes, starting from 0xFF; every
    	// request header in this class is built the same way.
    	tx_header[2] = (byte) CRC.accumulate8(CRC.CRC_8_POLYNOMIAL, 0xFF, tx_header, tx_header.length - 1);

        // Try to get version
        ble_message msg;
        int retry = 10;
        boolean res;
        while( true )
        {
            // The post-decrement check lets attempts run while retry goes from 10 down to 1, so at
            // most ten requests are sent.
            if( retry-- <= 0 )
            {
                res = false;
                break;
            }

            // Send request
        	log( "Checking system loader version...  " );
            if( S.connection().sendMessageToDevice(tx_header) == false )
            {
                log( "Failed to send request!" );
                res = false;
                break;
            }

            // Wait for response
            msg = parseMessage(2000);

            if( msg != null && msg.type == ECHO_VERSION && msg.data.length == 8 )
            {
                // Verify system ID
            	long id = U.long32( (U.long8(msg.data[0])<<24) | (U.long8(msg.data[1])<<16) | (U.long8(msg.data[2])<<8) | U.long8(msg.data[3]) );
                if( id != U.long32(S.globals().slfFwSystemID) )
                {
                	log( "System loader id incorrect! expecting " + U.long32(S.globals().slfFwSystemID) + " found " + id );
                	res = false;
                    break;
                }

                // Parse version
                major = U.long8(msg.data[4]);
                minor = U.long8(msg.data[5]);
                // Example: revision bytes 0x01 and 0x02 give 0x0102 = 258.
                revision = U.long16( (U.long8(msg.data[6])<<8) | U.long8(msg.data[7]) );
                log( "Version (v" + major + "." + minor + "." + revision + ") read." );
                res = true;
                break;
            }
        }

        return res;
    }
    
    /**
     * Sends CREATE_CACHE and waits for an ACK or NAK echoing that opcode; replies for other
     * opcodes are skipped. suppress_log hides the progress lines for the first call in flash but
     * not the NAK message.
     */
    @AutoreleasePool private boolean load_CreateCache(boolean suppress_log)
    {
    	if( suppress_log == false )
    		log( "Creating Cache...  " );

        // Create request message
    	byte[] tx_header = new byte[] { CREATE_CACHE, 0, 0 };
    	tx_header[2] = (byte) CRC.accumulate8(CRC.CRC_8_POLYNOMIAL, 0xFF, tx_header, tx_header.length - 1);

        // Send request
        if( S.connection().sendMessageToDevice(tx_header) == false )
        {
            return false;
        }

        // Wait for ACK
        Stopwatch timer = new Stopwatch();
        // The window is checked only between parseMessage(1000) calls, so a call starting just
        // before 2000 ms can stretch the wait to about 3000 ms.
        while( !timer.hasElapsed( 2000 ) )
        {
            ble_message msg = parseMessage(1000);
            if( msg != null )
            {
                if( msg.type == ACK && msg.data.length == 1 && msg.data[0] == CREATE_CACHE )
                {
                	if( suppress_log == false )
                		log( "Cache created." );
                    return true;
                }
                else if( msg.type == NAK && msg.data.length == 1 && msg.data[0] == CREATE_CACHE )
                {
                	log( "Failed to create cache!  Check SD card." );
                    return false;
                }
            }
        }

      	log( "Failed to receive load_CreateCache acknowledgement!" );
        return false;
    }

    /**
     * Sends the buffer chunk by chunk from offset 0 until writeOffset reaches its length. A chunk
     * that fails returns false. A lost ACK that resyncs returns true, and the loop continues from
     * the device's position.
     */
    @AutoreleasePool private boolean load_WriteData()
    {
    	log( "Transferring File...  " );

        // Transfer data
        writeOffset = 0;
        while( writeOffsetCompleteAutorelease() == false )
        {
            if( sendChunkAutorelease() == false )
            {
            	return false;
            }
        }

        return true;
    }
    
    @AutoreleasePool private boolean writeOffsetCompleteAutorelease()
    {
    	// True once every byte has been queued. It is also true at once for an empty buffer, so
    	// nothing is written in that case.
    	return (writeOffset >= S.globals().slfFlashBuffer.length);
    }
    
    // buffers reused for every chunk
    final byte[] tx_header = new byte[] { WRITE_DATA, 0, 0 };
    final byte[] tx_data = new byte[bridge_max+2];
    byte tx_size;
    /**
     * Copies up to bridge_max bytes from writeOffset, sends the header and then the payload with
     * its CRC-16, and waits for the WRITE_DATA ACK. Example: a 250-byte buffer goes out as chunks
     * of 112, 112 and 26 bytes. If neither ACK nor NAK comes, the position is re-read from the
     * device so that the next call resumes where the device is.
     */
    @AutoreleasePool private boolean sendChunkAutorelease()
    {
        // Get size
    	tx_size = 0;
        while( tx_size < bridge_max )
        {
        	tx_data[tx_size] = S.globals().slfFlashBuffer[(int)(writeOffset++)];
            // The last byte is counted before breaking, so tx_size equals the number of bytes
            // copied when the buffer ends mid-chunk.
            if( writeOffset >= S.globals().slfFlashBuffer.length )
            {
                ++tx_size;
                break;
            }
            ++tx_size;
        }

        // calculate header
    	tx_header[1] = tx_size;
    	tx_header[2] = (byte) CRC.accumulate8(CRC.CRC_8_POLYNOMIAL, 0xFF, tx_header, tx_header.length - 1);

        // calculate data crc
    	long crc = CRC.accumulate16(CRC.CRC_16_POLYNOMIAL, 0xFFFF, tx_data, tx_size);

		// The CRC goes big-endian right after the data. Only tx_size + 2 bytes are sent, so
		// leftover bytes from a longer earlier chunk stay unsent.
		tx_data[tx_size  ] = (byte)(crc >> 8);
		tx_data[tx_size+1] = (byte)(crc);

        // Send header
        if( S.connection().sendMessageToDevice(tx_header) == false )
        {
            return false;
        }

        // Send data
        if( S.connection().sendMessageToDevice(tx_data, tx_size + 2) == false )
        {
            return false;
        }

        // sanity log of data packets...
        Dbg.logPacket("DEBUG_HEAD", tx_header);
        Dbg.logPacket("DEBUG_DATA", tx_data);
        
        // Wait for ACK
        ble_message msg;
        Stopwatch timer = new Stopwatch();
        while( !timer.hasElapsed( 2000 ) )
        {
            msg = parseMessage(1000);
            if( msg != null )
            {
                if( msg.type == ACK && msg.data.length == 1 && msg.data[0] == WRITE_DATA )
                {
                    // Update progress bar
                    S.globals().slfProgress = (int)((1000.0f * writeOffset) / S.globals().slfFlashBuffer.length);
                    return true;
                }
                else if( msg.type == NAK && msg.data.length == 1 && msg.data[0] == WRITE_DATA )
                {
                    log( "Failed to write data!" );
                    return false;
                }
            }
        }

        // Re-sync position ... we didn't get the ACK back
        log( "Failed to receive load_WriteData acknowledgement (at offset "+writeOffset+")." );
        // writeOffset has already moved past this chunk, so taking the device's position is how
        // unacknowledged data gets resent.
        if( load_ReSyncPosition() == false )
            return false;

        timer.reset();

        return true;
    }

    /**
     * Sends GET_POSITION and waits up to 2000 ms for a 4-byte ECHO_POSITION, whose big-endian
     * value replaces writeOffset. Any other message is ignored.
     */
    @AutoreleasePool private boolean load_ReSyncPosition()
    {
    	log( "Re-syncing position...  " );

    	byte[] tx_header = new byte[] { GET_POSITION, 0, 0 };
    	tx_header[2] = (byte) CRC.accumulate8(CRC.CRC_8_POLYNOMIAL, 0xFF, tx_header, tx_header.length - 1);

        // Send request
        if( S.connection().sendMessageToDevice(tx_header) == false )
            return false;

        // Wait for ACK
        ble_message msg;
        Stopwatch timer = new Stopwatch();
        while( true )
        {
            if( timer.hasElapsed( 2000 ) )
            {
            	log( "Failed to receive echo position!" );
                return false;
            }

            msg = parseMessage(1000);
            if( msg == null )
                continue;

            if ( msg.type == ECHO_POSITION && msg.data.length == (4) )
                break;
        }

        // read offset
        writeOffset = U.long32( (U.long8(msg.data[0])<<24) | (U.long8(msg.data[1])<<16) | (U.long8(msg.data[2])<<8) | U.long8(msg.data[3]) );

        log( "Position re-synced (to offset " + writeOffset + ")." );
        return true;
    }

    /**
     * Computes a CRC-32 over the whole buffer and sends it as a 4-byte payload for the loader to
     * check against its cache. The reply may take up to CRC_TIMEOUT; meanwhile, progress is the
     * elapsed milliseconds out of CRC_TIMEOUT.
     */
    @AutoreleasePool private boolean load_VerifyCache()
    {   
		log( "Verifying cache.  This step may take 60 seconds or more...  " );

        Stopwatch timer = new Stopwatch();

        // reset write position
        writeOffset = 0;

        // Calculate 32 bit crc
        long firmware_crc = CRC.accumulate32(CRC.CRC_32_POLYNOMIAL, 0xFFFFFFFF, S.globals().slfFlashBuffer, S.globals().slfFlashBuffer.length);
        log( "32 bit crc calculated in "+timer.getElapsed()+"ms" );
        
        // Construct VERIFY_CACHE message
    	byte[] tx_header = new byte[] { VERIFY_CACHE, 4, 0 };
    	tx_header[2] = (byte) CRC.accumulate8(CRC.CRC_8_POLYNOMIAL, 0xFF, tx_header, tx_header.length - 1);

    	// Four CRC-32 bytes, big-endian, followed by the CRC-16 of those four.
    	byte[] tx_data = new byte[6];

    	tx_data[0] = (byte)(firmware_crc>>24);
    	tx_data[1] = (byte)(firmware_crc>>16);
    	tx_data[2] = (byte)(firmware_crc>>8);
    	tx_data[3] = (byte)(firmware_crc);

        long crc = CRC.accumulate16( CRC.CRC_16_POLYNOMIAL, 0xFFFF, tx_data, tx_data.length - 2);
    	tx_data[tx_data.length-2] = (byte)(crc >> 8);
    	tx_data[tx_data.length-1] = (byte)(crc);

        // Send verify cache request
        if( S.connection().sendMessageToDevice(tx_header) == false )
            return false;

        // Send packet
        if( S.connection().sendMessageToDevice(tx_data) == false )
            return false;

        // Wait for ACK
        ble_message msg;
        timer.reset();
        S.globals().slfProgressMax = CRC_TIMEOUT;
        while( true )
        {
        	S.globals().slfProgress = (int) timer.getElapsed();
        	
            if( timer.hasElapsed( CRC_TIMEOUT ) )
            {
            	log( "Failed to receive load_VerifyCache acknowledgement!" );
                return false;
            }

            msg = parseMessage(1000);

            if( msg == null )
                continue;

            if( msg.type == ACK && msg.data.length == 1 && msg.data[0] == VERIFY_CACHE )
            {
            	log( "Cache verified in " + timer.getElapsed() + "ms" );
                break;
            }
            else if( msg.type == NAK && msg.data.length == 1 && msg.data[0] == VERIFY_CACHE )
            {
            	log( "Failed to verify cache!" );
                return false;
            }
        }

        return true;
    }

    /**
     * Asks the loader to store the verified cache under fileName. The name is sent as US-ASCII
     * followed by its CRC-16; for example, "fw.bin" becomes 8 bytes with a length field of 6.
     */
    @AutoreleasePool private boolean load_SaveCache(String fileName)
    {
    	log( "Saving cache...  " );

        // Append two placeholder bytes that receive the CRC
        fileName += "  ";

        // load message
    	byte[] tx_header = new byte[] { SAVE_CACHE, 4, 0 };
    	tx_header[2] = (byte) CRC.accumulate8(CRC.CRC_8_POLYNOMIAL, 0xFF, tx_header, tx_header.length - 1);
    	
    	// US-ASCII gives one byte per character, with unmappable ones becoming '?', so the array
    	// length matches fileName.length().
    	byte[] tx_data = fileName.getBytes(Charset.forName("US-ASCII"));
    	// The length field counts only the name, without the two CRC bytes. The header CRC
    	// computed earlier is recomputed because this byte changed.
    	tx_header[1] = (byte)(fileName.length()-2);
    	tx_header[2] = (byte) CRC.accumulate8(CRC.CRC_8_POLYNOMIAL, 0xFF, tx_header, tx_header.length - 1);
    	
    	// Calculate checksum over the file name
		long crc = CRC.accumulate16(CRC.CRC_16_POLYNOMIAL, 0xFFFF, tx_data, tx_data.length-2);
    	tx_data[tx_data.length-2] = (byte)(crc >> 8);
    	tx_data[tx_data.length-1] = (byte)(crc);

        // Send save cache request
        if( S.connection().sendMessageToDevice(tx_header) == false )
            return false;

        // Send packet
        if( S.connection().sendMessageToDevice(tx_data) == false )
            return false;

        // Wait for ACK
        ble_message msg;
        Stopwatch timer = new Stopwatch();
        while( true )
        {
            if( timer.hasElapsed( 2000 ) )
            {
            	log( "Failed to receive load_SaveCache acknowledgement!" );
                return false;
            }

            msg = parseMessage(1000);

            if( msg == null )
                continue;

            if( msg.type == ACK && msg.data.length == 1 && msg.data[0] == SAVE_CACHE )
                break;
            else if( msg.type == NAK && msg.data.length == 1 && msg.data[0] == SAVE_CACHE )
            {
            	log( "Failed to save cache! " + fileName );
                return false;
            }
        }

        return true;
    }

    /**
     * Sends BOOTSTRAP_RESET with a 15-byte command and waits up to 2000 ms for the matching ACK or
     * NAK. The CRC-16 of the first 15 bytes is written into bytes 15 and 16 of procMessage itself,
     * so the static command array passed in is changed in place.
     */
    @AutoreleasePool private boolean load_BootstrapReset( byte[] procMessage)
    {
    	log( "Bootstrap resetting...  " );

        // Construct BOOTSTRAP_RESET message
    	byte[] tx_header = new byte[] { BOOTSTRAP_RESET, 16-1, 0 };
    	tx_header[2] = (byte) CRC.accumulate8(CRC.CRC_8_POLYNOMIAL, 0xFF, tx_header, tx_header.length - 1);
    	
    	// CRC over the command bytes
     	long crc = CRC.accumulate16(CRC.CRC_16_POLYNOMIAL, 0xFFFF, procMessage, procMessage.length-2);

     	// write CRC into the two trailing bytes
     	procMessage[tx_header[1]] = (byte)(crc >> 8);
     	procMessage[tx_header[1]+1] = (byte)(crc);

        // Send bootstrap reset
        if( S.connection().sendMessageToDevice(tx_header) == false )
            return false;
        if( S.connection().sendMessageToDevice(procMessage) == false )
            return false;

        // Wait for ACK
        ble_message msg;
        Stopwatch timer = new Stopwatch();
        while( true )
        {
            if( timer.hasElapsed( 2000 ) )
            {
            	log( "Failed to receive load_BootstrapReset acknowledgement!" );
                return false;
            }

            msg = parseMessage(1000);

            if( msg == null )
                continue;

            if( msg.type == ACK && msg.data.length == 1 && msg.data[0] == BOOTSTRAP_RESET )
            {
            	log( "Bootstrap reset ACK." );
                break;
            }
            else if( msg.type == NAK && msg.data.length == 1 && msg.data[0] == BOOTSTRAP_RESET )
            {
            	log( "Failed to bootstrap reset!" );
                return false;
            }
        }

        return true;
    }

    /**
     * Wall-clock timer for the wait loops. hasElapsed is strict, so hasElapsed(2000) turns true
     * only after more than 2000 ms.
     */
    class Stopwatch
    {
    	private long ticks;
    	Stopwatch()
    	{
    		reset();
    	}
    	public void reset()
    	{
    		ticks = System.currentTimeMillis();
    	}
    	public boolean hasElapsed(int t)
    	{
    		return t < (System.currentTimeMillis()-ticks);
    	}
    	public long getElapsed()
    	{
    		return System.currentTimeMillis() - ticks;
    	}
    }
    
    /**
     * Reads bytes from the comms flash buffer until a framed message arrives or timeoutMs runs
     * out, with one deadline covering header, payload and CRC. The header is found by sliding a
     * 3-byte window until the third byte equals the CRC-8 of the first two, which also lets it
     * skip noise. Returns null on timeout or when a payload's CRC-16 does not match.
     */
    private ble_message parseMessage(int timeoutMs)
    {
        // result
    	ble_message result;

        // Setup
    	byte[] rx_data = new byte[3];
    	byte rx_size = 3;
        long rx_checksum;

    	Stopwatch timer = new Stopwatch();
    	while( !timer.hasElapsed( timeoutMs ) )
    	{
    		// A null byte means nothing is waiting yet, so the loop polls again until the
    		// deadline.
    		Byte rx_byte = S.comms().flashBufferAddRemove(0, null, true);
    		if( rx_byte == null )
    			continue;
    		
	    	// shift the new byte into the 3 byte header window
	    	rx_data[0] = rx_data[1];
	    	rx_data[1] = rx_data[2];
	    	rx_data[2] = rx_byte;

			// valid header found
            if( rx_data[2] != (byte)CRC.accumulate8(CRC.CRC_8_POLYNOMIAL, 0xFF, rx_data, rx_size - 1) )
            	continue;

            // new message
            result = new ble_message();
            result.type = rx_data[0];

            // data
            if( rx_data[1] > 0 )
            {
            	// The length byte is signed, so only 1 to 127 count as a payload. Zero or a value
            	// above 127 returns a message with an empty data array.
            	result.data = new byte[rx_data[1]];
            	byte idx = 0;
            	while( !timer.hasElapsed( timeoutMs ) )
            	{
		    		rx_byte = S.comms().flashBufferAddRemove(0, null, true);
		    		if( rx_byte == null )
		    			continue;
		    		
		    		result.data[idx++] = rx_byte;
		    		if( result.data.length > idx )
		    			continue;
		    		
		    		// data got
		    		rx_size = 0;
		            // rx_size now counts received CRC bytes, which are shifted in high byte first.
		            rx_checksum = 0;
		            while( !timer.hasElapsed( timeoutMs ) )
		            {
			    		rx_byte = S.comms().flashBufferAddRemove(0, null, true);
			    		if( rx_byte == null )
			    			continue;
			    		rx_checksum = U.long16( (U.long8(rx_checksum)<<8) | U.long8(rx_byte) );
			    		
			    		if( 2 <= ++rx_size )
			    		{
			    			// checksum got
					        if( rx_checksum != CRC.accumulate16(CRC.CRC_16_POLYNOMIAL, 0xFFFF, result.data, result.data.length) )
					            result = null;
					        return result;
			    		}
		            }
		            
		            // no checksum
		            return null;
            	}
            	
            	// no data
	        	return null;
            }

            // Reached for messages without a payload, such as a header with length 0.
            return result;
    	}
         
        // timeout
        return null;
    }
    
    /**
     * Each line goes both to Dbg and to slfLog, which accumulates the update's transcript
     * separated by newlines.
     */
    private void log(String msg)
    {
        Dbg.log(msg);
        S.globals().slfLog += msg + "\n";
    }

    /**
     * Bitwise CRC helpers, most significant bit first, with no reflection and no final XOR. Each
     * accumulate method takes the initial value and the number of leading bytes of data to cover.
     */
    private static class CRC
    {
        final static long CRC_8_POLYNOMIAL = 0x7L;
        final static long CRC_16_POLYNOMIAL = 0x1021L; // x^16 + x^12 + x^5 + 1
        final static long CRC_32_POLYNOMIAL = 0x04C11DB7L;

        /**
         * Checks all three routines against fixed expected values and throws RuntimeException on
         * any mismatch.
         */
        public static void test()
        {
            byte[] buffer = new byte[]{0x21,0x00,(byte)0xFF,0x32,0x18,0x20,(byte)0xF0,0x21,0x05,(byte)0xF5,(byte)0x82,0x58,0x26,(byte)0xF1};
            long r = CRC.accumulate8(CRC.CRC_8_POLYNOMIAL, 0xFF, buffer, buffer.length);
            long r16 = CRC.accumulate16(CRC.CRC_16_POLYNOMIAL, 0xFF, buffer, buffer.length);
            long r32 = CRC.accumulate32(CRC.CRC_32_POLYNOMIAL, 0xFF, buffer, buffer.length);
            if( r != 0xDC || r16 != 0xB82C || r32 != 0x60AEE5C0 )
                throw new java.lang.RuntimeException();
            Dbg.log("CRC calculator test success - result8 = " + r + " result16 = " + r16 + " result32 = " + r32);
        }

        /**
         * For each byte, XORs it into the running CRC and runs eight shift steps with the
         * polynomial.
         */
        public static long accumulate8(long polynomial, long initial, byte[] data, long len)
        {
            long b = initial;
            for(int i = 0; i < len; ++i)
                b = compute_crc8(polynomial, U.long8(b ^ data[i]));
            return b;
        }

        /**
         * Folds each byte in by XORing it with the top byte of the running CRC and running the
         * 8-bit step on that. The step's result is XORed into the CRC shifted left by 8, and the
         * value is kept to 16 bits.
         */
        public static long accumulate16(long polynomial16, long initial16, byte[] data8, long len)
        {
            long b = initial16;
            for(int i = 0; i < len; ++i)
                b = U.long16((b << 8) ^ compute_crc16(polynomial16, U.long8(data8[i] ^ (b >> 8))));
            return b;
        }

        /**
         * Same scheme as accumulate16, with the top byte taken from bits 24-31 and the result kept
         * to 32 bits.
         */
        public static long accumulate32(long polynomial32, long initial32, byte[] data8, long len)
        {
            long b = initial32;
            for(int i = 0; i < len; ++i)
                b = U.long32((b << 8) ^ compute32(polynomial32, U.long8(data8[i] ^ (b >> 24))));
            return b;
        }

        /**
         * Eight shifts of one byte; the byte casts keep crc within 8 bits after each shift and
         * XOR.
         */
        private static long compute_crc8(long polynomial, long data)
        {
            byte crc = (byte)data;
            byte MSB_BYTE_MASK = (byte)0x80;

            for (int i = 0; i < 8; i++)
            {
                // taking MSB
                byte MSB = (byte)(crc & MSB_BYTE_MASK);
                // shift left
                crc = (byte)(crc << 1);
                //XOR with CRC polynomial, if MSB is 1
                if (MSB != 0)
                    crc = (byte)(crc ^ polynomial);
            }
            return U.long8(crc);
        }

        private static long compute_crc16(long polynomial16, long data8)
        {
            // The byte starts in the top 8 bits so that eight shifts push it through the 16-bit
            // register.
            long crc = U.long16(U.long16(data8) << 8);
            long MSB_BYTE_MASK = 0x8000;
            for(int i = 0; i < 8; i++)
            {
                // taking MSB
                long MSB = U.long16(crc & MSB_BYTE_MASK);
                // shift left
                crc = U.long16(crc << 1);
                //XOR with CRC polynomial, if MSB is 1
                if(MSB != 0) crc = U.long16(crc ^ polynomial16);
            }
            return crc;
        }

        private static long compute32(long polynomial32, long data8)
        {
            // The byte starts in bits 24-31, so eight shifts push it through the 32-bit register,
            // masked after each step.
            long crc = U.long32(U.long32(data8) << 24);
            long MSB_MASK = 0x80000000L;
            for(int i = 0; i < 8; i++)
            {
            	long MSB = U.long32(crc & MSB_MASK);
                crc = U.long32(crc << 1);
                if(MSB != 0) crc = U.long32(crc ^ U.long32(polynomial32));
            }
            return crc;
        }
    }
}
