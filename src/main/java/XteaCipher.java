/**
 * Enciphers byte arrays: the first 16 key bytes form four little-endian ints, data bytes are
 * packed big-endian into ints, and each pair runs through 32 rounds whose sum moves by a fixed
 * step. decrypt starts sum at the value encrypt ends on and undoes the rounds in reverse order.
 * encrypt returns a leading word holding the plain length, stored as is, then the blocks, e.g. 10
 * bytes give 4 + 16 = 20 bytes; decrypt reads that word to trim padding. alignX and alignY pick
 * start, end or centre offsets from flag bits, and the colour helpers pack, split and add ARGB
 * channels.
 */
public class XteaCipher {
    private int[] key;

    public XteaCipher(byte[] keyBytes) {
        key = new int[4];
        if (keyBytes == null) {
            throw new RuntimeException("Invalid key: Key was null");
        }
        if (keyBytes.length < 16) {
            throw new RuntimeException("Invalid key: Length was less than 16 bytes");
        }
        int i = 0;
        for (int j = 0; j < 4; j++) {
            this.key[j] = keyBytes[i++]&255 | (keyBytes[i++]&255)<<8 | (keyBytes[i++]&255)<<16 | (keyBytes[i++]&255)<<24;
        }
    }

    public final byte[] encrypt(byte[] content,int offset,int len) {
        // slot 0 keeps the plain length, the data follows as 8-byte blocks
        int[] encipheredContent = new int[((len / 8 + (len % 8 == 0 ? 0 : 1)) << 1) + 1];
        encipheredContent[0] = len;
        packBytes(content, offset, offset + len, encipheredContent, 1);
        int[] blocks=encipheredContent;
        for (int i = 1; i < blocks.length; i += 2) {
            int rounds=32;
            int v0=blocks[i];
            int v1=blocks[i+1];
            for(int sum=0;rounds-->0;) {
                sum-=1640531527;
                v0+=((v1<<4)+key[0]^v1)+(sum^v1>>>5)+key[1];
                v1+=((v0<<4)+key[2]^v0)+(sum^v0>>>5)+key[3];
            }
            blocks[i]=v0;
            blocks[i+1]=v1;
        }
        return unpackBytes(encipheredContent,0,encipheredContent.length*4);
    }

    public final byte[] decrypt(byte[] content,int offset,int len) {
        int[] encipheredContent = new int[len / 4];
        packBytes(content, offset, offset + len, encipheredContent, 0);
        int[] blocks=encipheredContent;
        for (int i = 1; i < blocks.length; i += 2) {
            int rounds=32;
            int v0=blocks[i];
            int v1=blocks[i+1];
            for(int sum=-957401312;rounds-->0;) {
                v1-=((v0<<4)+key[2]^v0)+(sum^v0>>>5)+key[3];
                v0-=((v1<<4)+key[0]^v1)+(sum^v1>>>5)+key[1];
                sum+=1640531527;
            }
            blocks[i]=v0;
            blocks[i+1]=v1;
        }
        return unpackBytes(blocks, 1, blocks[0]);
    }

    private static void packBytes(byte[] content,int offset,int len,int[] words,int len1) {
        int edx=offset;
        int ecx=24;

        int index=len1;
        words[len1]=0;
        int alen=words.length;
        do {
            if(edx<len) {
                words[index]|=(content[edx]&255)<<ecx;
                if(ecx==0) {
                    ecx=24;
                    index++;
                    if(index<alen) {
                        words[index]=0;
                    }
                }
                else ecx-=8;
            }
            else break;
            edx++;
        }  while(true);
}

    private static byte[] unpackBytes(int[] content,int offset,int len) {
             byte[] bytes=new byte[len];
             int ecx=offset;
             int index=0;
            for(int i=0;i<len;i++) {
                bytes[i]=(byte)(content[ecx]>>24-index*8);
                index++;
                if(index==4) {
                    index=0;
                    ecx++;
                }
            }
            return bytes;
        }

    public XteaCipher() {

    }
    public static int alignX(int flags,int width,int width1) {
        if((flags&12)==4) {
            return 0;
        }
        if((flags&12)==8) {
            return width-width1;
        }
        return (width-width1)/2;
    }

    public static int alignY(int flags,int height,int height1) {
        if((flags&48)==16) {
            return 0;
        }
        if((flags&48)==32) {
            return height-height1;
        }
        return (height-height1)/2;
    }

    public static int packArgb(int alpha,int red,int green,int blue) {
        return alpha<<24|red<<16|green<<8|blue;
    }

    public static int extractRed(int alphar) {
        return (alphar>>16)&255;
    }

    public static int extractGreen(int alphar) {
        return (alphar>>8)&255;
    }

    public static int addColors(int color1,int color2) {
        return ((color1>>>24)+(color2>>>24)<<24)|(color1&16711680)+(color2&16711680)|(color1&65280)+(color2&65280)|(color1&255)+(color2&255);
    }
}
