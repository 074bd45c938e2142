package de.zentevex.mqttfx.util;

import java.math.BigInteger;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Random unsigned integers widened into larger signed types so that the full unsigned range fits.
 */
public class NumberUtils
{
	
	private static NumberUtils me;
	
	/**
	 * Lazily created singleton, not synchronized.
	 */
	public static final NumberUtils get()
	{
		if(me == null) {
			me = new NumberUtils();
		}
		return me;
	}

	/**
	 * Return unsigned 8-Bit integer (value in range 0 to 255)
	 * 
	 * @return 8-Bit unsigned integer as short
	 */
	public short getRandomUInt8()
	{
		Random random = new Random();
		// nextInt(256) gives 0..255, which fits in a short without sign issues.
		return (short) random.nextInt(256);
	}

	/**
	 * Return unsigned 16-Bit integer (value in range 0 to 65_535)
	 * 
	 * @return 16-Bit unsigned integer
	 */
	public int getRandomUInt16()
	{
		Random random = new Random();
		return random.nextInt(65536);
	}

	/**
	 * Return unsigned 32-Bit integer (value in range 0 to 4_294_967_295)
	 * 
	 * @return 32-Bit unsigned integer as long
	 */
	public long getRandomUInt32()
	{
		// The bound is exclusive: 2^32 = 4294967296 gives 0..4294967295.
		return ThreadLocalRandom.current().nextLong(4294967296l);
	}

	/**
	 * Return unsigned 64-Bit integer (value in range 1 to 18_446_744_073_709_551_615)
	 * 
	 * @return 64-Bit unsigned integer restricted 1 to 2^64-1
	 */
	public BigInteger getRandomUInt64()
	{
		Random random = new Random();
		BigInteger minSize = new BigInteger("0");
		// 2^64, the exclusive upper limit.
		BigInteger maxSize = new BigInteger("18446744073709551616");
		BigInteger randomResult = new BigInteger(64, random);
		// Rejects zero, so the result is in 1..2^64-1. A 64-bit BigInteger built this way is never
		// negative and is always below 2^64, so only the zero check ever repeats the loop.
		while (randomResult.compareTo(minSize) <= 0 || randomResult.compareTo(maxSize) >= 0) {
			randomResult = new BigInteger(64, random);
		}
		return randomResult;
	}
}
