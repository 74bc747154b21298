/*
 * Turns text into values three at a time, reading characters from the shared ScanState and
 * advancing its pos as each one is taken. Each character becomes one value through encodeChar, and
 * writeTriplet runs whenever the buffer length is a multiple of three. After each write, an
 * EncoderUtils.indexOf result other than 3 stops the loop with status 0. handleEnd then flushes,
 * steps pos back over buffered values, may write 254 and clears a negative code's status.
 */
package encoding;

/**
 * Encodes digits, upper-case letters, space, '*', '>' and carriage return,
 * writing the values out in groups of three.
 */
final class X12Encoder extends ChatRepository {
	
	@Override
    public void encode(final ScanState context) {

        final StringBuilder buffer = new StringBuilder();
        while (context.hasMore()) {
            final char c = context.nextChar();
            context.pos++;
            encodeChar(c, buffer);
            // The group size comes from getEncodingMode, so a write happens at buffer lengths 3,
            // 6, 9 and so on.
            if (buffer.length() % getEncodingMode() == 0) {
                writeTriplet(context, buffer);
                if (EncoderUtils.indexOf(context.data(), context.pos, getEncodingMode()) != getEncodingMode()) {
                    context.setStatus(0);
                    break;
                }
            }
        }
        handleEnd(context, buffer);
    }
	
	@Override
    int encodeChar(final char c, final StringBuilder buffer)
    {
        switch (c) {
            case ' ':
            	buffer.append((char) 3);
                return 1;
            case '>':
            	buffer.append((char) 2);
                return 1;
            case '*':
            	buffer.append((char) 1);
                return 1;
            case '\r':
            	buffer.append((char) 0);
            	return 1;
        }
        
        // Digits take 4 to 13 and letters 14 to 39, after the four symbols at 0 to 3: '7' gives 7
        // + 4 = 11 and 'C' gives 2 + 14 = 16.
        if (c >= '0' && c <= '9') {
        	buffer.append((char) (c - '0' + 4));
            return 1;
        }
        if (c >= 'A' && c <= 'Z') {
        	buffer.append((char) (c - 'A' + 14));
            return 1;
        }
        EncoderUtils.reject(c);
        return 1;
    }
	
    @Override
    public int getEncodingMode() {
        return 3;
    }

    @Override
    void handleEnd(final ScanState context, final StringBuilder word) {

    	context.flush();
    	
        final int count = context.getEnd().getOffset() - context.getOffset();
        context.pos -= word.length();
        
        // Write 254 unless what is left of the input exactly fills the space left
        if (context.remaining() > 1 || count > 1 || context.remaining() != count) {
        	context.write('þ');
        }
        
        if (context.getCode() < 0) {
        	context.setStatus(0);
        }
    }

}
