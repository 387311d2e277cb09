/*
 * Wraps a native fingerprint library loaded through JNI, exposing session setup, device control,
 * capture, enrollment, matching, template and image conversion, and an index-search database as
 * Java methods, most of which forward to one static native function. A static initializer tries to
 * load the library once; if that fails, s_useNative stays false and the wrappers skip the native
 * call and report NBioAPIERROR_INVALID_HANDLE. Each instance holds a native session handle, which
 * Java code here only ever resets to 0, and a last-error field that nearly every wrapper
 * overwrites, including those in the inner Export and IndexSearch classes. The many small inner
 * classes are plain holders that are passed to the native calls, several with NativeInit or
 * NativeSetData methods that size and fill them. dispose, or finalization, ends the session, and
 * FIR_HANDLE objects release their own native FIRs the same way.
 */
package com.mivovex.SDK.BSP;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The inner classes here are non-static, so callers create them from an instance, for example
 * bsp.new Export(). They then read that instance's session handle and write its shared error
 * field.
 */
public class NBioBSPJNI
{
    /**
     * The error field starts at 255 so that IsErrorOccured reports true until NativeInit returns.
     * Without the library the object keeps that value and its handle stays at the Java default of
     * 0.
     */
    public NBioBSPJNI()
    {
    
        m_nErrCode = 255;
        
        if( s_useNative )
        {
            // Native의 THIS를 참조하여, 초기화한다.
            m_nErrCode = NBioAPI_NativeInit( NBioBSPJNI.this );
        }
        
    }
    
    
    /**
     * A per-capture snapshot kept on WINDOW_OPTION.CaptureData for use with a CAPTURE_CALLBACK.
     * Capture creates one on demand when a callback is set and no snapshot exists yet.
     */
    public class CAPTURED_DATA
    {
        /**
         * Device error code from the last NativeSetData; it is 0 until the first call.
         */
        public int DeviceError;
        public int ImageQuality;
        /**
         * Stays null until NativeSetData receives a positive width and height.
         */
        public Image RawImage;
        
        /**
         * Package-private, so code outside this package cannot build one directly and relies on
         * Capture to create it.
         */
        CAPTURED_DATA()
        {
            DeviceError = 0;
            ImageQuality = 0;
        }
        
        /**
         * The error and quality values are stored on every call. The image is rebuilt only when
         * both dimensions are positive; otherwise RawImage keeps its earlier value, which is null
         * on a fresh object.
         */
        public void NativeSetData(int nWidth, int nHeight, byte[] bytDataArray, int nDeviceErrorCode, int nImageQuality)
        {
            DeviceError = nDeviceErrorCode;
            ImageQuality = nImageQuality;
            
            if(nWidth > 0 && nHeight > 0)
            {
                BufferedImage bi = new BufferedImage(nWidth, nHeight, BufferedImage.TYPE_BYTE_GRAY);
                
                // TYPE_BYTE_GRAY stores one byte per pixel, so the array is read row by row and
                // must hold at least nWidth*nHeight bytes. A 4 x 3 frame reads bytes 0 to 11, and
                // a shorter array throws.
                bi.getRaster().setDataElements(0, 0, nWidth, nHeight, bytDataArray);
    
                RawImage = bi;
            }
        }
    }
    
    
    /**
     * Callers implement this and set it on WINDOW_OPTION.CaptureCallback. Whenever it is set,
     * Capture makes sure CaptureData is non-null before the native call.
     */
    public interface CAPTURE_CALLBACK
    {
        abstract int OnCaptured(CAPTURED_DATA CapturedData);
    }
    
    
    /**
     * Conversion codes passed as dwConvType or dwFormatType to the Export methods. The values run
     * from 0 to 36 with no gaps or repeats.
     */
    public static class EXPORT_MINCONV_TYPE
    {
        public static final int FDP    = 0;
        public static final int FDU    = 1;
        public static final int FDA    = 2;
        public static final int OLD_FDA   = 3;
        public static final int FDAC    = 4;
        public static final int FIM10_HV   = 5;
        public static final int FIM10_LV   = 6;
        public static final int FIM01_HV   = 7;
        public static final int FIM01_HD   = 8;
        public static final int FELICA   = 9;
        public static final int EXTENSION   = 10;
        
        //As Template Size
        public static final int TEMPLATESIZE_32 = 11;
        /**
         * Each TEMPLATESIZE_n code equals 11 + (n - 32) / 16. So TEMPLATESIZE_64 is 11 + 2 = 13,
         * and TEMPLATESIZE_400 is 11 + 23 = 34.
         */
        public static final int TEMPLATESIZE_48 = 12;
        public static final int TEMPLATESIZE_64 = 13;
        public static final int TEMPLATESIZE_80 = 14;
        public static final int TEMPLATESIZE_96 = 15;
        public static final int TEMPLATESIZE_112 = 16;
        public static final int TEMPLATESIZE_128 = 17;
        public static final int TEMPLATESIZE_144 = 18;
        public static final int TEMPLATESIZE_160 = 19;
        public static final int TEMPLATESIZE_176 = 20;
        public static final int TEMPLATESIZE_192 = 21;
        public static final int TEMPLATESIZE_208 = 22;
        public static final int TEMPLATESIZE_224 = 23;
        public static final int TEMPLATESIZE_240 = 24;
        public static final int TEMPLATESIZE_256 = 25;
        public static final int TEMPLATESIZE_272 = 26;
        public static final int TEMPLATESIZE_288 = 27;
        public static final int TEMPLATESIZE_304 = 28;
        public static final int TEMPLATESIZE_320 = 29;
        public static final int TEMPLATESIZE_336 = 30;
        public static final int TEMPLATESIZE_352 = 31;
        public static final int TEMPLATESIZE_368 = 32;
        public static final int TEMPLATESIZE_384 = 33;
        public static final int TEMPLATESIZE_400 = 34;
        
        /**
         * ANSI and ISO continue the numbering right after the last size code, 34.
         */
        public static final int ANSI     =   35;
        public static final int ISO      =   36;
        
        
    }
    
    
    /**
     * Conversion helpers bound to the outer session. Each one resets the outer m_nErrCode to
     * INVALID_HANDLE, calls native only if the library loaded, and returns the stored code, so the
     * outer GetErrorCode matches the value just returned. The codec methods near the end pass no
     * session handle at all.
     */
    public class Export
    {
        /**
         * Passes the session handle, the source FIR, the fdxfir holder and an EXPORT_MINCONV_TYPE
         * code to native. The holder's NativeInit and NativeSetData are the means to size and fill
         * it.
         */
        public int ExportFIR(INPUT_FIR nbfir, NBioBSPJNI.Export.DATA fdxfir, int dwConvType)
        {
            m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
            if ( s_useNative )
            {
                m_nErrCode = NBioAPI_NativeNBioBSPToFDx( m_hNBioBSP, nbfir, fdxfir, dwConvType );
            }
    
            return m_nErrCode;
        }
    
        /**
         * Shorthand for the five-argument overload with 1 as dwFormatType.
         */
        public int ImportFIR(byte []bData, int nStartPos, int nSize, FIR_HANDLE nbhandle )
        {
            return ( ImportFIR( bData, nStartPos, nSize, 1, nbhandle ) );
        }
        
        /**
         * Passes the whole array with nStartPos and nSize, so the Java side does no slicing or
         * bounds check. If native stores a FIR in nbhandle, calling nbhandle.dispose() frees it.
         */
        public int ImportFIR(byte []bData, int nStartPos, int nSize, int dwFormatType, FIR_HANDLE nbhandle )
        {
            m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
            
            if( s_useNative )
            {
                m_nErrCode = NBioAPI_NativeFDxToNBioBSP( m_hNBioBSP, bData, nStartPos, nSize, dwFormatType, nbhandle );
            }
            
            return m_nErrCode;
        }
        
        /**
         * Uses FIR_FORMAT.STANDARD as the data type and EXPORT_MINCONV_TYPE.FDA as the format
         * type.
         */
        public int ImportFIR(NBioBSPJNI.Export.DATA fdxfir, FIR_HANDLE nbhandle )
        {
            return ( ImportFIR( fdxfir, NBioBSPJNI.FIR_FORMAT.STANDARD, NBioBSPJNI.EXPORT_MINCONV_TYPE.FDA, nbhandle));
        }
        
        /**
         * Builds a FIR in nbhandle from a DATA holder, with the type and format codes passed
         * through unchanged.
         */
        public int ImportFIR(NBioBSPJNI.Export.DATA fdxfir, int nDataType, int dwFormatType, FIR_HANDLE nbhandle )
        {
            m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
    
            if( s_useNative )
            {
                m_nErrCode = NBioAPI_NativeImportDataToNBioBSP( m_hNBioBSP, fdxfir, nDataType, dwFormatType, nbhandle);
            }
            
            return m_nErrCode;
        }
        
        /**
         * ExportFeatAudit depends on this same call to leave an AUDIT's finger count, samples per
         * finger, image size and per-sample Data filled in.
         */
        public int ExportAudit(INPUT_FIR nbfir, NBioBSPJNI.Export.AUDIT export_audit)
        {
            m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
    
            if( s_useNative )
            {
                m_nErrCode = NBioAPI_NativeNBioBSPToImage( m_hNBioBSP, nbfir, export_audit );
            }
            
            return m_nErrCode;
        }
        
        /**
         * Produces JPEG audit images with minutiae drawn on top. The features come from nbfir and
         * the raw pixels from nbfir_image, and both are indexed by the same finger and sample
         * positions. The two FIRs must therefore describe the same fingers and sample counts, or
         * the MinDatas lookups go out of range.
         */
        public int ExportFeatAudit(INPUT_FIR nbfir, INPUT_FIR nbfir_image, NBioBSPJNI.Export.AUDIT export_audit)
        {
            m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
    
            if( s_useNative )
            {
                // MIN_DATAS is private to Export, and no Java code in this class calls its
                // NativeInit or NativeSetData. The holder is filled only through the native call
                // that receives it.
                MIN_DATAS MinDatas = new MIN_DATAS();
                NBioBSPJNI.Export.AUDIT export_audit_image = new NBioBSPJNI.Export.AUDIT();
                
                // The steps run in order and stop at the first code other than NONE, which is
                // returned. export_audit stays untouched unless both native calls succeed.
                m_nErrCode = NBioAPI_NativeNBioBSPToFeatData( m_hNBioBSP, nbfir, MinDatas );
                if(m_nErrCode == ERROR.NBioAPIERROR_NONE)
                {
                    m_nErrCode = NBioAPI_NativeNBioBSPToImage( m_hNBioBSP, nbfir_image, export_audit_image );
                    if(m_nErrCode == ERROR.NBioAPIERROR_NONE)
                    {
                        // The output copies the image holder's finger count, samples and size. Its
                        // Data slots start null and are filled one JPEG at a time by the loops
                        // below.
                        export_audit.NativeInit(export_audit_image.FingerNum, export_audit_image.SamplesPerFinger, export_audit_image.ImageWidth, export_audit_image.ImageHeight);
                        
                        //Draw Minutaie Data and Convert to JPEG Format 
                        for (byte i = 0; i < export_audit_image.FingerNum; i++)
                        {
                            // Byte counters are enough, because FingerNum and SamplesPerFinger are
                            // bytes and never exceed 127.
                            for (byte j = 0; j < export_audit_image.SamplesPerFinger; j++)
                            {
                                // The gray image takes the raw bytes. The RGB copy is the one
                                // drawn on and encoded, because the red and blue marks need colour
                                // channels.
                                BufferedImage ImageRaw = new BufferedImage(export_audit_image.ImageWidth, export_audit_image.ImageHeight, BufferedImage.TYPE_BYTE_GRAY);
                                BufferedImage ImageJpg = new BufferedImage(export_audit_image.ImageWidth, export_audit_image.ImageHeight, BufferedImage.TYPE_INT_RGB);
                                
                                // Each raw sample must hold ImageWidth*ImageHeight bytes, for
                                // example 80 for an 8 x 10 image, or setDataElements throws.
                                ImageRaw.getRaster().setDataElements(0, 0, export_audit_image.ImageWidth, export_audit_image.ImageHeight, export_audit_image.FingerData[i].Template[j].Data);
                                
                                Graphics2D g2 = ImageJpg.createGraphics();
                                // Antialiasing smooths the circles and lines drawn on the copy.
                                // The gray image is drawn first so the marks land on top of it.
                                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                                g2.drawImage(ImageRaw, 0, 0, null);
                                // The 2-pixel stroke applies to both the circle and the direction
                                // line of every minutia.
                                g2.setStroke(new BasicStroke(2.0f));
                                
                                //Drawing Minutae Data to Audit Data
                                for (int x = 0; x < MinDatas.MinData[i].Min[j].Count; x++)
                                {
                                    // Count, not the array length, bounds this loop, so X, Y and
                                    // DIR must each have at least Count entries.
                                    int MinX = MinDatas.MinData[i].Min[j].X[x];
                                    int MinY = MinDatas.MinData[i].Min[j].Y[x];
                                    byte MinDir = MinDatas.MinData[i].Min[j].DIR[x];
                                    // Length in pixels of the line drawn from each minutia in its
                                    // direction.
                                    int nCross = 15;
                                    // DIR counts 1/128ths of a full turn, using 3.14159 for pi.
                                    // From (100, 50), DIR 0 gives (115, 50), and DIR 64 gives
                                    // about 100 - 15 = 85, so (85, 50); the int cast truncates
                                    // toward zero. A signed byte value of -96 and its unsigned
                                    // reading 160 differ by 256 units, which is two whole turns,
                                    // so both point the same way.
                                    int DrawX = (int) (MinX + nCross * Math.cos(MinDir * 3.14159 * 2.0 / 128.0));
                                    int DrawY = (int) (MinY + nCross * Math.sin(MinDir * 3.14159 * 2.0 / 128.0));
                                    
                                    g2.setColor(Color.red);
                                    // A 4 x 4 circle centred on the minutia; its bounding box
                                    // starts 2 pixels up and to the left.
                                    g2.drawOval(MinX - 2, MinY - 2, 4, 4);
                                    g2.setColor(Color.blue);
                                    g2.drawLine(MinX, MinY, DrawX, DrawY);
                                }     
                                //Convert JPG Data to byte Type
                                ByteArrayOutputStream jpgBAS = new ByteArrayOutputStream();
                                
                                try
                                {
                                    // If encoding throws, NativeSetData is skipped. That sample's
                                    // Data stays null, yet the method still returns NONE.
                                    ImageIO.write(ImageJpg, "jpeg", jpgBAS);
                                    jpgBAS.flush();
                                    // Stores the encoded bytes at [i][j] and copies the finger ID
                                    // from the matching finger of the image holder.
                                    export_audit.NativeSetData(i, j, export_audit_image.FingerData[i].FingerID, jpgBAS.toByteArray());
                                    jpgBAS.close();
                                }
                                catch (IOException ex)
                                {
                                    // Only the message is printed, and the loops carry on with the
                                    // next sample.
                                    System.out.println(ex.getMessage());
                                }
                            }
                        }
                    }
                }
            }
    
            return m_nErrCode;
        }
        
        /**
         * Builds a FIR in nbfir from the images held in an AUDIT holder, such as one filled by
         * ExportAudit.
         */
        public int ImportAudit(NBioBSPJNI.Export.AUDIT export_audit, FIR_HANDLE nbfir)
        {
            m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
    
            if( s_useNative )
            {
                m_nErrCode = NBioAPI_NativeImageToNBioBSP( m_hNBioBSP, export_audit, nbfir );
            }
            
            return m_nErrCode;
        }
        
        /**
         * The byte array goes to native as given, with no length or offset, and the new FIR lands
         * in nbfir.
         */
        public int ImportBioAPIOpaqueToFIR(byte[] btDataArray,  FIR_HANDLE nbfir)
        {
            m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;

            if( s_useNative )
            {
                m_nErrCode = NBioAPI_NativeImportBioAPIOpaqueToFIRHandle( m_hNBioBSP, btDataArray, nbfir );
            }

            return m_nErrCode;                
        }
            
        /**
         * Sends QualityInfo to native. Its 11 x 2 Quality table starts at zero, and NativeSetData
         * or NativeSetData2 can fill it.
         */
        public int GetImageQualityInfo(INPUT_FIR nbfir, IMAGE_QUALITY_INFO QualityInfo)
        {
            m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;

            if( s_useNative )
            {
                m_nErrCode = NBioAPI_NativeGetQualityInfo( m_hNBioBSP, nbfir, QualityInfo );
            }

            return m_nErrCode;
        }
        
        
        
        /**
         * Takes no session handle, unlike most wrappers here. fBitRate is passed unchanged, and
         * the WSQ bytes go into nWsqData.
         */
        public int ConvertRawToWsq(byte[] nImageArray, int nWidth, int nHeight, NBioBSPJNI.Export.TEMPLATE_DATA nWsqData,  float fBitRate)
        {
            m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
    
            if( s_useNative )
            {
                m_nErrCode = NBioAPI_NativeRawToWSQ( nImageArray, nWidth, nHeight, nWsqData, fBitRate );
            }
            
            return m_nErrCode;
        }
    
        /**
         * Decodes nWsqSize bytes of the array into nRawData, an AUDIT holder, rather than
         * returning a byte array.
         */
        public int ConvertWsqToRaw(byte[] nImageArray, int nWsqSize, NBioBSPJNI.Export.AUDIT nRawData)
        {
            m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
    
            if( s_useNative )
            {
                m_nErrCode = NBioAPI_NativeWSQToRaw( nImageArray, nWsqSize, nRawData );
            }
            
            return m_nErrCode;
        }
        
    
        /**
         * The same shape as ConvertRawToWsq without a bit rate. The BMP bytes go into nBmpData.
         */
        public int ConvertRawToBmp(byte[] nImageArray, int nWidth, int nHeight, NBioBSPJNI.Export.TEMPLATE_DATA nBmpData)
        {
            m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
    
            if( s_useNative )
            {
                m_nErrCode = NBioAPI_NativeRawToBMP( nImageArray, nWidth, nHeight, nBmpData );
            }
            
            return m_nErrCode;
        }
    
        /**
         * Mirrors ConvertWsqToRaw: nBmpSize says how many bytes of the array to decode, and the
         * raw image goes into an AUDIT holder.
         */
        public int ConvertBmpToRaw(byte[] nImageArray, int nBmpSize, NBioBSPJNI.Export.AUDIT nRawData)
        {
            m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
    
            if( s_useNative )
            {
                m_nErrCode = NBioAPI_NativeBMPToRaw( nImageArray, nBmpSize, nRawData );
            }
            
            return m_nErrCode;
        }
    
        /**
         * Note the argument order: the output holder comes second, before both size pairs. No
         * handle is passed, and the Java side does no size checks.
         */
        public int ResizeRaw(byte[] orgImage, NBioBSPJNI.Export.AUDIT newImage, int orgWidth, int orgHeight, int newWidth, int newHeight)
        {
            m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
    
            if( s_useNative )
            {
                m_nErrCode = NBioAPI_NativeResizeRaw( orgImage, newImage, orgWidth, orgHeight, newWidth, newHeight );
            }
            
            return m_nErrCode;
        }
    
        /**
         * Holds an 11 x 2 table, the same row count as there are FINGER_ID constants. Reserved has
         * 4 entries that nothing here writes.
         */
        public class IMAGE_QUALITY_INFO
        {
            public int[][]   Quality = new int[11][2];
            public int[]  Reserved = new int[4];
            
            /**
             * Copies row references, not values, so afterwards the first rows of this.Quality are
             * the caller's own arrays. An input longer than 11 rows throws. Every slot is then
             * printed to standard output.
             */
            public void NativeSetData(int[][] ImageQuality)
            {
                System.out.println("size : " + ImageQuality.length);
                System.arraycopy(ImageQuality, 0, this.Quality, 0, ImageQuality.length);
                
                for(int f = 0 ; f < 11 ; f++)
                {
                    for(int s = 0 ; s < 2 ; s++)
                    {
                        System.out.println("f : " + f + " / s : " + s + " / Val : " + this.Quality[f][s]);
                    }
                }
            }
            
            public void NativeSetData2(int[] ImageQuality0, int[] ImageQuality1)
            {
                // Column 0 comes from the first array and column 1 from the second. Both arrays
                // must have at least 11 entries.
                for(int f = 0 ; f < 11 ; f++)
                {
                    this.Quality[f][0] = ImageQuality0[f];
                    this.Quality[f][1] = ImageQuality1[f];
                }
            }
        }
    
        /**
         * A single byte payload slot used for templates, WSQ and BMP output, and audit images.
         */
        public class TEMPLATE_DATA
        {
            public byte[] Data;
            
            /**
             * Keeps the given array itself, so later changes by the caller show through.
             */
            public void NativeSetData(byte[] TemplateData)
            {
                this.Data = TemplateData;
            }
        }
    
        /**
         * One finger's ID and its sample slots. Both AUDIT and DATA build these in their
         * NativeInit.
         */
        public class FINGER_DATA
        {
            public byte FingerID;
            public TEMPLATE_DATA[] Template;
        }
    
        /**
         * Images grouped by finger and sample. The count and size fields describe every sample in
         * FingerData.
         */
        public class AUDIT
        {
            public byte   FingerNum;
            public byte   SamplesPerFinger;
            public int   ImageWidth;
            public int   ImageHeight;
            public FINGER_DATA[] FingerData;
          
            /**
             * Allocates FingerNum fingers, each with SamplesPerFinger empty TEMPLATE_DATA slots
             * whose Data stays null until NativeSetData. For example, 2 and 3 give 2 FINGER_DATA
             * with 3 slots each, 6 in all. Calling it again discards the earlier arrays, and a
             * negative byte throws NegativeArraySizeException.
             */
            public void NativeInit(byte numFinger, byte numTemplate, int imageWidth, int imageHeight)
            {
                this.FingerNum = numFinger;
                this.SamplesPerFinger = numTemplate;
                this.ImageWidth = imageWidth;
                this.ImageHeight = imageHeight;
                this.FingerData = new FINGER_DATA[this.FingerNum];
                
                for (int i = 0; i < this.FingerNum; i++)
                {
                    this.FingerData[i] = new FINGER_DATA();
                    this.FingerData[i].Template = new TEMPLATE_DATA[this.SamplesPerFinger];
                    
                    for (int j = 0; j < this.SamplesPerFinger; j++)
                    {
                        this.FingerData[i].Template[j] = new TEMPLATE_DATA();
                    }
                }
            }
            
            /**
             * The indexes must fall inside what NativeInit allocated. The finger ID is rewritten
             * on each sample, so the last call for a finger decides it.
             */
            public void NativeSetData(int fingerIndex, int sampleIndex, byte fingerID, byte[] imageData)
            { 
                this.FingerData[fingerIndex].FingerID = fingerID;
                this.FingerData[fingerIndex].Template[sampleIndex].Data = imageData;
            }
        }
    
        /**
         * The template counterpart of AUDIT, adding an encryption type and a default finger ID in
         * place of the image size.
         */
        public class DATA
        {
            public byte   EncryptType;
            public byte   FingerNum;
            public byte   DefaultFingerID;
            public byte   SamplesPerFinger;
            public FINGER_DATA[] FingerData;

            /**
             * Uses the same allocation pattern as AUDIT.NativeInit: FingerNum fingers, each with
             * SamplesPerFinger empty slots.
             */
            public void NativeInit(byte encrypt, byte numFinger, byte fingerID, byte numTemplate)
            {
                this.EncryptType = encrypt;
                this.FingerNum = numFinger;
                this.DefaultFingerID = fingerID;
                this.SamplesPerFinger = numTemplate;
                this.FingerData = new FINGER_DATA[this.FingerNum];
                for (int i = 0; i < this.FingerNum; i++)
                {
                    this.FingerData[i] = new FINGER_DATA();
                    this.FingerData[i].Template = new TEMPLATE_DATA[this.SamplesPerFinger];

                    for (int j = 0; j < this.SamplesPerFinger; j++)
                    {
                        this.FingerData[i].Template[j] = new TEMPLATE_DATA();
                    }
                }
            }
            
            /**
             * Stores the array itself rather than a copy. As in AUDIT, the finger ID is
             * overwritten by every sample of that finger.
             */
            public void NativeSetData(int fingerIndex, int sampleIndex, byte fingerID, byte[] templateData)
            {
                this.FingerData[fingerIndex].FingerID = fingerID;
                this.FingerData[fingerIndex].Template[sampleIndex].Data = templateData;
            }
        }
        
        //Minutaie and Feature Data for make Audit Data
        private class MIN
        {
            /**
             * The number of valid entries in X, Y and DIR. The arrays can be longer, but not
             * shorter.
             */
            public int Count;
            public int[] X;
            public int[] Y;
            public byte[] DIR;
        }
        /**
         * Minutiae for one finger, one MIN per sample.
         */
        private class MIN_DATA
        {
            public byte   FingerID;
            public MIN[] Min;     
        }
        /**
         * Minutiae for every finger and sample, laid out the same way as AUDIT so that
         * ExportFeatAudit can pair them by index.
         */
        private class MIN_DATAS
        {
            public byte   FingerNum;
            public byte   SamplesPerFinger;        
            public MIN_DATA[] MinData;

        /**
         * Uses the same allocation pattern as AUDIT.NativeInit. The X, Y and DIR arrays of each
         * MIN stay null until NativeSetData.
         */
        public void NativeInit(byte numFinger, byte numTemplate)
            {
                this.FingerNum = numFinger;
                this.SamplesPerFinger = numTemplate;
                this.MinData = new MIN_DATA[this.FingerNum];
                for (int i = 0; i < this.FingerNum; i++)
                {
                    this.MinData[i] = new MIN_DATA();
                    this.MinData[i].Min = new MIN[this.SamplesPerFinger];

                    for (int j = 0; j < this.SamplesPerFinger; j++)
                    {
                        this.MinData[i].Min[j] = new MIN();
                    }
                }
            }
            
            /**
             * Stores the arrays themselves. Count, not their length, is what ExportFeatAudit loops
             * over.
             */
            public void NativeSetData(int nFinger,int nTemplate,byte FID,int nCount,int[] xPosition,int[] yPosition,byte[] dir)
            {
                this.MinData[nFinger].FingerID = FID;
                this.MinData[nFinger].Min[nTemplate].Count = nCount;
                this.MinData[nFinger].Min[nTemplate].X = xPosition;
                this.MinData[nFinger].Min[nTemplate].Y = yPosition;
                this.MinData[nFinger].Min[nTemplate].DIR = dir;
            }
        }
    }
    
    /**
     * The match alignment result passed to GetMatchInfo. NativeInit sizes both minutia lists, then
     * NativeSetData fills list 0 or list 1.
     */
    public class MATCHINFO
    {
        public int HitNum;
        public MININFO Min1;
        public MININFO Min2;
        
        public MATCHINFO()
        {
            HitNum = 0;
            Min1 = null;
            Min2 = null;
        }
        
        /**
         * Must run before NativeSetData, which copies into the arrays made here. A size of 0 gives
         * empty arrays rather than null.
         */
        public void NativeInit(int nHitNum, int nMin1Size, int nMin2Size)
        {
            HitNum = nHitNum;
            Min1 = new MININFO();
            Min1.Count = nMin1Size;
            Min1.X = new int[Min1.Count];
            Min1.Y = new int[Min1.Count];
            Min1.DIR = new int[Min1.Count];
            Min1.TYPE = new int[Min1.Count];
            
            Min2 = new MININFO();
            Min2.Count = nMin2Size;
            Min2.X = new int[Min2.Count];
            Min2.Y = new int[Min2.Count];
            Min2.DIR = new int[Min2.Count];
            Min2.TYPE = new int[Min2.Count];
        }
        
        public void NativeSetData(int nMinIndex, int[] nX, int[] nY, int[] nDir, int[] nType)
        {
            // Index 0 writes Min1, 1 writes Min2, and any other value is ignored. Each input must
            // be no longer than that list's Count or arraycopy throws; shorter input leaves the
            // tail at zero.
            if(nMinIndex == 0)
            {
                System.arraycopy(nX, 0, Min1.X, 0, nX.length);
                System.arraycopy(nY, 0, Min1.Y, 0, nY.length);
                System.arraycopy(nDir, 0, Min1.DIR, 0, nDir.length);
                System.arraycopy(nType, 0, Min1.TYPE, 0, nType.length);
            }
            else if(nMinIndex == 1)
            {
                System.arraycopy(nX, 0, Min2.X, 0, nX.length);
                System.arraycopy(nY, 0, Min2.Y, 0, nY.length);
                System.arraycopy(nDir, 0, Min2.DIR, 0, nDir.length);
                System.arraycopy(nType, 0, Min2.TYPE, 0, nType.length);
            }
        }
    }
    
    
    /**
     * Parallel arrays of length Count, with entry k of X, Y, DIR and TYPE describing the same
     * minutia.
     */
    public class MININFO
    {
        public int Count;
        public int X[];
        public int Y[];
        public int DIR[];
        public int TYPE[];
    }
    
    
    /**
     * The holder passed to GetFIRFromHandle. Header is allocated up front, while Format stays 0
     * and Data stays null until filled.
     */
    public class FIR extends Object
    {
        public int      Format;
        public FIR_HEADER Header;
        public byte[]    Data;
    
        public FIR()
        {
            Header   = new FIR_HEADER();
        }
    };
    
    
    /**
     * Header fields of a FIR. All are zero on a fresh object, since the class declares no
     * constructor.
     */
    public class FIR_HEADER extends Object
    {
        public short   Version;        
        public short   DataType;        
        public short   Purpose;        
        public short   Quality;        
        public int     Reserved;    
    }; //FIR_HEADER
    
    
    /**
     * The text form of a FIR, filled through GetTextFIRFromHandle or supplied to
     * INPUT_FIR.SetTextFIR.
     */
    public class FIR_TEXTENCODE extends Object
    {
        public String   TextFIR;        
    }
    
    
    /**
     * A tagged input that tells native which of three FIR forms to read. Each setter records a
     * FIR_FORM value in Form plus one field, but it does not clear the others, so only Form says
     * which field counts. A fresh object has Form 0, which matches none of the FIR_FORM values.
     */
    public class INPUT_FIR extends Object
    {  
        private int             Form;
        private long             FIRHandle;
        private FIR             FullFIR;
        private FIR_TEXTENCODE     TextFIR;
        
        /**
         * Copies the handle's current number. If that FIR_HANDLE is disposed later, this INPUT_FIR
         * still holds the old value. A null handle throws.
         */
        public void SetFIRHandle(FIR_HANDLE handle)
        {
            Form = FIR_FORM.HANDLE;
            FIRHandle = handle.Handle;
        }
    
        public void SetFullFIR(FIR fir)
        {
            Form = FIR_FORM.FULLFIR;
            FullFIR = fir;
        }
    
        public void SetTextFIR(FIR_TEXTENCODE textfir)
        {
            Form = FIR_FORM.TEXTENCODE;
            TextFIR = textfir;
        }
    } //INPUT_FIR

    
    /**
     * Owns one native FIR. Java code here only ever sets Handle to 0, so any nonzero value comes
     * from native code. As an inner class it holds a reference to its outer NBioBSPJNI, which
     * keeps that object reachable while this one is.
     */
    public class FIR_HANDLE extends Object
    {  
        private long Handle;
        
        public FIR_HANDLE()
        {
            Handle = 0;
        }
        
        
        /**
         * Zeroing after the free turns a repeated dispose, or a later finalize, into a no-op.
         */
        public void dispose()
        {
            if(Handle != 0)
            {
                NBioAPI_NativeFreeFIRHandle( Handle );                
                Handle = 0;
            }
        }
        
        /**
         * Frees a FIR the caller never disposed. The finally block runs super.finalize even if
         * dispose throws.
         */
        @Override
        protected void finalize() throws Throwable 
        {
            try
            {
                dispose();
            }
            finally
            {
                super.finalize();
            }
        }
        
    }
    
    
    /**
     * Holds either bytes or text: each setter clears the other field, so at most one of them is
     * non-null.
     */
    public class FIR_PAYLOAD extends Object
    {
        private byte[]      Data;
        private String      Text;
    
        public FIR_PAYLOAD()
        {
            Data = null;
            Text = null;
        }
    
        public void SetData(byte[] data)
        {
            Data = data;
            Text = null;
        }
    
        public void SetText(String text)
        {
            Data = null;
            Text = text;
        }
    
        public byte[] GetData()
        {
            return Data;
        }
    
        public String GetText()
        {
            return Text;
        }
    } //FIR_PAYLOAD

    
    /**
     * Options for the native capture window, covering style, host components, messages, colours,
     * fingers allowed for enrollment and a capture callback.
     */
    public class WINDOW_OPTION extends Object
    {  
        public int             WindowStyle;
        public Component         ParentWnd;
        public Component         FingerWnd;
        public String JrePath;
        public String CaptionMsg;
        public String CancelMsg;
        public int             FPForeColorR;    // R Color of text (black)
        public int              FPForeColorG;    // G Color of text (black)
        public int              FPForeColorB;    // B Color of text (black)
        public int             FPBackColorR;    // R Color of background (white)
        public int              FPBackColorG;    // G Color of background (white)
        public int              FPBackColorB;    // B Color of background (white)
        public int             DisableFingerForEnroll0;    //  Right-hand thumb enroll use yes:0, no:1
        public int             DisableFingerForEnroll1;    //  Right-hand index-finger enroll use yes:0, no:1
        public int             DisableFingerForEnroll2;    //  Right-hand middle-finger enroll use yes:0, no:1
        public int             DisableFingerForEnroll3;    //  Right-hand ring-finger enroll use yes:0, no:1
        public int             DisableFingerForEnroll4;    //  Right-hand little-finger enroll use yes:0, no:1
        public int             DisableFingerForEnroll5;    //  Left-hand thumb enroll use yes:0, no:1
        public int             DisableFingerForEnroll6;    //  Left-hand index-finger enroll use yes:0, no:1
        public int             DisableFingerForEnroll7;    //  Left-hand middle-finger enroll use yes:0, no:1
        public int             DisableFingerForEnroll8;    //  Left-hand ring-finger enroll use yes:0, no:1
        public int             DisableFingerForEnroll9;    //  Left-hand little-finger enroll use yes:0, no:1
        
        /**
         * When this is set, Capture creates CaptureData if it is still null.
         */
        public CAPTURE_CALLBACK      CaptureCallback;
        public CAPTURED_DATA                CaptureData;
        
        
        /**
         * Starts with WINDOW_STYLE.POPUP, no parent or finger component, no custom messages, and
         * every finger allowed for enrollment.
         */
        public WINDOW_OPTION()
        {
            WindowStyle = WINDOW_STYLE.POPUP;
            ParentWnd = null;
            FingerWnd = null;
            
            // Taken from the running JVM's java.home system property.
            JrePath = System.getProperty( "java.home" );
            CaptionMsg = null;
            CancelMsg = null;
            
            FPForeColorB = 0;
            FPForeColorG = 0;
            FPForeColorR = 0;
    
            FPBackColorB = 255;
            FPBackColorG = 255;
            FPBackColorR = 255;
            
            DisableFingerForEnroll2 = 0;
            DisableFingerForEnroll1 = 0;
            DisableFingerForEnroll0 = 0;
            DisableFingerForEnroll5 = 0;
            DisableFingerForEnroll4 = 0;
            DisableFingerForEnroll3 = 0;
            DisableFingerForEnroll8 = 0;
            DisableFingerForEnroll7 = 0;
            DisableFingerForEnroll6 = 0;
            DisableFingerForEnroll9 = 0;
    
            // CallBback func definition
            CaptureCallback = null;// call back object
            CaptureData = null;
        }
        
    } //WINDOW_OPTION
    
    
    /**
     * NoMatchFinger has 11 bytes, the same count as the FINGER_ID constants. VerifyFakeMatch is
     * the only code here that writes Reserved.
     */
    public class MATCH_OPTION
    {
        public byte[] NoMatchFinger 	= new byte[11];
        public int[]  Reserved			= new int[8] ;
        
        public MATCH_OPTION()
        {
            // Java already zero-fills new arrays, so these loops only restate the starting state.
            for(int i=0;i<NoMatchFinger.length;i++)
            {
                NoMatchFinger[i] = 0;
            }
            
            for(int i=0;i<Reserved.length;i++)
            {
                Reserved[i] = 0;
            }
        }
    } //MATCH_OPTION
    
    
    /**
     * The result of EnumerateDevice: a count and one DEVICE_INFO_EX per device.
     */
    public class DEVICE_ENUM_INFO
    {
        public int     DeviceCount;
        public DEVICE_INFO_EX[]   DeviceInfo;
        
        
        /**
         * Replaces any earlier array with nCount fresh, empty entries. A count of 0 gives an empty
         * array, and a negative count throws NegativeArraySizeException.
         */
        public void NativeInit(int nCount)
        {        	
            DeviceCount = nCount;
    
            DeviceInfo = new DEVICE_INFO_EX[DeviceCount];
    
            for (int i = 0; i < DeviceCount; i++)
            {
                DeviceInfo[i] = new DEVICE_INFO_EX();
            }
        }
        
    } //DEVICE_ENUM_INFO

    
    /**
     * Per-device details, with every field at its Java default until filled.
     */
    public class DEVICE_INFO_EX
    {
        public short       DeviceID;
        public short      NameID;
        public short      Instance;
        public String	  Name;
        public String	  Description;
        public String	  Dll;
        public String	  Sys;
        public int      AutoOn;
        
        public int     Brightness;
        public int    Contrast;
        public int         Gain;
        public int         Reserved1;
        public int         Reserved2;
        public int         Reserved3;
        public int         Reserved4;
        public int         Reserved5;
        public int         Reserved6;
        public int         Reserved7;
        public int         Reserved8;
        
        
        public DEVICE_INFO_EX()
        {
        }
    } //DEVICE_INFO_EX
    
    
    /**
     * Settings of one device, used by GetDeviceInfo and SetDeviceInfo.
     */
    public class DEVICE_INFO extends Object
    {
        public int    ImageWidth;
        public int   ImageHeight;
        public int    Brightness;
        public int   Contrast;
        public int        Gain;
        
        public DEVICE_INFO()
        {        	
        }
    } //DEVICE_INFO
    
    
    
    /**
     * The four quality values for GetCaptureQualityInfo and SetCaptureQualityInfo, all starting at
     * 0.
     */
    public class CAPTURE_QUALITY_INFO
    {
        public int     EnrollCoreQuality;
        public int     EnrollFeatureQuality;
        public int     VerifyCoreQuality;
        public int     VerifyFeatureQuality;
        
        public CAPTURE_QUALITY_INFO()
        {
            EnrollCoreQuality           = 0;
            EnrollFeatureQuality        = 0;
            
            VerifyCoreQuality           = 0;
            VerifyFeatureQuality        = 0;
        }
        
    } //CAPTURE_QUALITY_INFO
    
    
    /**
     * Session settings. Pass this to GetInitInfo to read the session's values, or to SetInitInfo
     * to apply them. The constructor values take effect only if the object is sent as it is.
     */
    public class INIT_INFO_0 //INIT_INFO_0
    {
        public int    MaxFingersForEnroll;
        public int    SamplesPerFinger;
        public int     DefaultTimeout;
        public int     EnrollImageQuality;
        public int         VerifyImageQuality;
        public int         IdentifyImageQuality;
        public int         SecurityLevel;
        
        public INIT_INFO_0()
        {
            MaxFingersForEnroll     = 10;
            SamplesPerFinger    = 2;
            DefaultTimeout      = 10000;
            EnrollImageQuality  = 50;
            VerifyImageQuality  = 30;
            IdentifyImageQuality = 50;
            SecurityLevel       = FIR_SECURITY_LEVEL.NORMAL;
        }
        
    } //INIT_INFO_0
    
    
    /**
     * Native session handle. Java code here only zeroes it, in dispose, so 0 means there is no
     * session to end.
     */
    private long   m_hNBioBSP;
    /**
     * The result of the latest wrapper that stored one. GetMatchInfo, GetOpenedDeviceID and
     * dispose leave it unchanged, and the device read and write calls leave INVALID_HANDLE in it.
     */
    private int m_nErrCode;
    /**
     * GetVersion returns this field. Java code never changes it from "0.0000", so any other value
     * comes from the native version call, which receives this object.
     */
    private String m_bspVersion = "0.0000";
    
    
    ///////////////////////////////////////////////////////////////////////////
    // Error Mask
    ///////////////////////////////////////////////////////////////////////////
    public static class ERROR
    {
        
        /**
         * Each group base sits in the high byte and each code in the low byte, so code & 0xFF00
         * gives the group. For example, 0x0103 & 0xFF00 = 0x0100, the device base.
         */
        public final static int NBioAPIERROR_BASE_GENERAL                     =    0x0000;        // 0    General usage error
        
        public final static int NBioAPIERROR_BASE_DEVICE                      =    0x0100;        // 256    Device related error
        
        public final static int NBioAPIERROR_BASE_UI                          =    0x0200;        // 512    UI related error
        
        public final static int NBioAPIERROR_BASE_INDEXSEARCH                 =    0x0500;        // 1280    IndexSearch related error
        
        /**
         * The only success value; IsErrorOccured compares against it.
         */
        public final static int NBioAPIERROR_NONE                     = (NBioAPIERROR_BASE_GENERAL | 0x0000);
        // 0 success
        public final static int NBioAPIERROR_INVALID_HANDLE             = (NBioAPIERROR_BASE_GENERAL | 0x0001);
        // 1 handle is invalid
        public final static int NBioAPIERROR_INVALID_POINTER             = (NBioAPIERROR_BASE_GENERAL | 0x0002);
        // 2 pointer is invalid
        public final static int NBioAPIERROR_INVALID_TYPE             = (NBioAPIERROR_BASE_GENERAL | 0x0003);
        // 3 type is invalid
        public final static int NBioAPIERROR_FUNCTION_FAIL              = (NBioAPIERROR_BASE_GENERAL | 0x0004);
        // 4 API failed
        public final static int NBioAPIERROR_STRUCTTYPE_NOT_MATCHED         = (NBioAPIERROR_BASE_GENERAL | 0x0005);
        // 5 struct version is not a match
        public final static int NBioAPIERROR_ALREADY_PROCESSED          = (NBioAPIERROR_BASE_GENERAL | 0x0006);
        // 6 data is already processed
        public final static int NBioAPIERROR_EXTRACTION_OPEN_FAIL          = (NBioAPIERROR_BASE_GENERAL | 0x0007);
        // 7 extraction component doesn't load properly
        public final static int NBioAPIERROR_VERIFICATION_OPEN_FAIL          = (NBioAPIERROR_BASE_GENERAL | 0x0008);
        // 8 verification component doesn't load properly
        public final static int NBioAPIERROR_DATA_PROCESS_FAIL          = (NBioAPIERROR_BASE_GENERAL | 0x0009);
        // 9 extraction or verification component doesn't process properly
        public final static int NBioAPIERROR_MUST_BE_PROCESSED_DATA         = (NBioAPIERROR_BASE_GENERAL | 0x000A);
        // 10 data must be processed
        public final static int NBioAPIERROR_INTERNAL_CHECKSUM_FAIL         = (NBioAPIERROR_BASE_GENERAL | 0x000B);
        // 11 internal checksum is invalid
        public final static int NBioAPIERROR_ENCRYPTED_DATA_ERROR          = (NBioAPIERROR_BASE_GENERAL | 0x000C);
        // 12 encrypted data error
        public final static int NBioAPIERROR_UNKNOWN_FORMAT             = (NBioAPIERROR_BASE_GENERAL | 0x000D);
        // 13 unknown fingerdata format format
        public final static int NBioAPIERROR_UNKNOWN_VERSION             = (NBioAPIERROR_BASE_GENERAL | 0x000E);
        // 14 unknown version
        public final static int NBioAPIERROR_VALIDITY_FAIL              = (NBioAPIERROR_BASE_GENERAL | 0x000F);
        // 15 validity params fail
        public final static int NBioAPIERROR_INIT_MAXFINGER             = (NBioAPIERROR_BASE_GENERAL | 0x0010);
        // 16 invalid value in the InitInfo
        public final static int NBioAPIERROR_INIT_SAMPLESPERFINGER         = (NBioAPIERROR_BASE_GENERAL | 0x0011);
        // 17 invalid value in the InitInfo
        public final static int NBioAPIERROR_INIT_ENROLLQUALITY         = (NBioAPIERROR_BASE_GENERAL | 0x0012);
        // 18 invalid value in the InitInfo
        public final static int NBioAPIERROR_INIT_VERIFYQUALITY         = (NBioAPIERROR_BASE_GENERAL | 0x0013);
        // 19 invalid value in the InitInfo
        public final static int NBioAPIERROR_INIT_IDENTIFYQUALITY         = (NBioAPIERROR_BASE_GENERAL | 0x0014);
        // 20 invalid value in the InitInfo
        public final static int NBioAPIERROR_INIT_SECURITYLEVEL         = (NBioAPIERROR_BASE_GENERAL | 0x0015);
        // 21 invalid value in the InitInfo
        public final static int NBioAPIERROR_INVALID_MINSIZE            = (NBioAPIERROR_BASE_GENERAL | 0x0016);
        // 22 invalid Minutiae length
        public final static int NBioAPIERROR_INVALID_TEMPLATE            = (NBioAPIERROR_BASE_GENERAL | 0x0017);
        // 23 invalid Template data
        public final static int NBioAPIERROR_EXPIRED_VERSION            = (NBioAPIERROR_BASE_GENERAL | 0x0018);
        // 24 SDK Expired
        public final static int NBioAPIERROR_INVALID_SAMPLESPERFINGER        = (NBioAPIERROR_BASE_GENERAL | 0x0019);
        // 25 invalid samples per figer
        public final static int NBioAPIERROR_UNKNOWN_INPUTFORMAT     = (NBioAPIERROR_BASE_GENERAL | 0x001A);
        // 26 unknown data buffer format
        public final static int NBioAPIERROR_INIT_ENROLLSECURITYLEVEL = (NBioAPIERROR_BASE_GENERAL | 0x001B);
        // 27 invalid enroll security level
        public final static int NBioAPIERROR_INIT_NECESSARYENROLLNUM = (NBioAPIERROR_BASE_GENERAL | 0x001C);
        // 28 invalid necessary enroll number
        public final static int NBioAPIERROR_INIT_RESERVED1             = (NBioAPIERROR_BASE_GENERAL | 0x001D);
        // 29 internal error
        public final static int NBioAPIERROR_INIT_RESERVED2             = (NBioAPIERROR_BASE_GENERAL | 0x001E);
        // 30 internal error
        public final static int NBioAPIERROR_INIT_RESERVED3             = (NBioAPIERROR_BASE_GENERAL | 0x001F);
        // 31 internal error
        public final static int NBioAPIERROR_INIT_RESERVED4             = (NBioAPIERROR_BASE_GENERAL | 0x0020);
        // 32 internal error
        public final static int NBioAPIERROR_INIT_RESERVED5             = (NBioAPIERROR_BASE_GENERAL | 0x0021);
        // 33 internal error
        public final static int NBioAPIERROR_INIT_RESERVED6             = (NBioAPIERROR_BASE_GENERAL | 0x0022);
        // 34 internal error
        public final static int NBioAPIERROR_INIT_RESERVED7             = (NBioAPIERROR_BASE_GENERAL | 0x0023);
        // 35 internal error
        
        public final static int NBioAPIERROR_OUT_OF_MEMORY             = (NBioAPIERROR_BASE_GENERAL | 0x0024);
        // 36 out of memory
        
        //////////////////////////////////////////////////////////////////
        // Device related Error
        //////////////////////////////////////////////////////////////////
        public final static int NBioAPIERROR_DEVICE_OPEN_FAIL           = (NBioAPIERROR_BASE_DEVICE | 0x0001);
        // 257 Device is not connected
        public final static int NBioAPIERROR_INVALID_DEVICE_ID         = (NBioAPIERROR_BASE_DEVICE | 0x0002);
        // 258 invalid device type specified
        public final static int NBioAPIERROR_WRONG_DEVICE_ID          = (NBioAPIERROR_BASE_DEVICE | 0x0003);
        // 259 This device is not supported
        
        public final static int NBioAPIERROR_DEVICE_ALREADY_OPENED          = (NBioAPIERROR_BASE_DEVICE | 0x0004);
        // 260 Device is already opened
        
        public final static int NBioAPIERROR_DEVICE_NOT_OPENED          = (NBioAPIERROR_BASE_DEVICE | 0x0005);
        // 261 Device is not opened
        public final static int NBioAPIERROR_DEVICE_BRIGHTNESS       = (NBioAPIERROR_BASE_DEVICE | 0x0006);
        // 262 cannot control brightness
        public final static int NBioAPIERROR_DEVICE_CONTRAST          = (NBioAPIERROR_BASE_DEVICE | 0x0007);
        // 263 cannot control Contrast
        public final static int NBioAPIERROR_DEVICE_GAIN          = (NBioAPIERROR_BASE_DEVICE | 0x0008);
        // 264 cannot control Gain
        public final static int NBioAPIERROR_LOWVERSION_DRIVER              = (NBioAPIERROR_BASE_DEVICE | 0x0009);
        // 265 lower driver version
        public final static int NBioAPIERROR_DEVICE_INIT_FAIL       = (NBioAPIERROR_BASE_DEVICE | 0x000A);
        // 266 device init fail
        public final static int NBioAPIERROR_DEVICE_LOST_DEVICE          = (NBioAPIERROR_BASE_DEVICE | 0x000B);
        // 267 device lost
        public final static int NBioAPIERROR_DEVICE_DLL_LOAD_FAIL           = (NBioAPIERROR_BASE_DEVICE | 0x000C);
        // 268 dll load error
        public final static int NBioAPIERROR_DEVICE_MAKE_INSTANCE_FAIL          = (NBioAPIERROR_BASE_DEVICE | 0x000D);
        // 269 make instance error
        public final static int NBioAPIERROR_DEVICE_DLL_GET_PROC_FAIL          = (NBioAPIERROR_BASE_DEVICE | 0x000E);
        // 270 proc address get error
        public final static int NBioAPIERROR_DEVICE_IO_CONTROL_FAIL          = (NBioAPIERROR_BASE_DEVICE | 0x000F);
        // 271 device io control fail
        
        //////////////////////////////////////////////////////////////////
        // UI related Error
        //////////////////////////////////////////////////////////////////
        
        public final static int NBioAPIERROR_USER_CANCEL        = (NBioAPIERROR_BASE_UI | 0x0001);
        // 513 User has cancelled
        
        public final static int NBioAPIERROR_USER_BACK        = (NBioAPIERROR_BASE_UI | 0x0002);
        // 514 User has cancelled + back [to window]
        
        public final static int NBioAPIERROR_CAPTURE_TIMEOUT   = (NBioAPIERROR_BASE_UI | 0x0003);
        // 515 Capture time out
        
        public final static int NBioAPIERROR_CAPTURE_FAKE_SUSPICIOUS   = (NBioAPIERROR_BASE_UI | 0x0004);
        // 516 Capture Fake suspicious
        
        public final static int NBioAPIERROR_ENROLL_EVENT_PLACE      = (NBioAPIERROR_BASE_UI | 0x0005);
        // 517 Enroll event -> place
        public final static int NBioAPIERROR_ENROLL_EVENT_HOLD      = (NBioAPIERROR_BASE_UI | 0x0006);
        // 518 Enroll event -> hold
        public final static int NBioAPIERROR_ENROLL_EVENT_REMOVE      = (NBioAPIERROR_BASE_UI | 0x0007);
        // 519 Enroll event -> remove
        public final static int NBioAPIERROR_ENROLL_EVENT_PLACE_AGAIN      = (NBioAPIERROR_BASE_UI | 0x0008);
        // 520 Enroll event -> place again
        public final static int NBioAPIERROR_ENROLL_EVENT_EXTRACT      = (NBioAPIERROR_BASE_UI | 0x0009);
        // 521 Enroll event -> extracting
        public final static int NBioAPIERROR_ENROLL_EVENT_MATCH_FAILED   = (NBioAPIERROR_BASE_UI | 0x000A);
        // 522 Enroll event -> match failed
        
        //////////////////////////////////////////////////////////////////
        // Error Related With IndexSearch
        //////////////////////////////////////////////////////////////////
        
        public final static int NBioAPIERROR_INIT_PRESEARCHRATE        = (NBioAPIERROR_BASE_INDEXSEARCH | 0x0001);
        // 1281 invalid value in the InitInfo
        public final static int NBioAPIERROR_INDEXSEARCH_INIT_FAIL        = (NBioAPIERROR_BASE_INDEXSEARCH | 0x0002);
        // 1282 initialization error of IndexSearchEngine
        public final static int NBioAPIERROR_INDEXSEARCH_SAVE_DB        = (NBioAPIERROR_BASE_INDEXSEARCH | 0x0003);
        // 1283 error during saving IndexSearch DB
        public final static int NBioAPIERROR_INDEXSEARCH_LOAD_DB        = (NBioAPIERROR_BASE_INDEXSEARCH | 0x0004);
        // 1284 error during loading IndexSearch DB
        public final static int NBioAPIERROR_INDEXSEARCH_UNKNOWN_VER    = (NBioAPIERROR_BASE_INDEXSEARCH | 0x0005);
        // 1285 unknown version of IndexSearch DB
        public final static int NBioAPIERROR_INDEXSEARCH_IDENTIFY_FAIL    = (NBioAPIERROR_BASE_INDEXSEARCH | 0x0006);
        // 1286 error during Identification
        public final static int NBioAPIERROR_INDEXSEARCH_DUPLICATED_ID    = (NBioAPIERROR_BASE_INDEXSEARCH | 0x0007);
        // 1287 ID is duplicated in AddData
        public final static int NBioAPIERROR_INDEXSEARCH_IDENTIFY_STOP    = (NBioAPIERROR_BASE_INDEXSEARCH | 0x0008);
        // 1288 identify process is stopped by user
    } //ERROR
    
    
    // FIR_SECURITY_LEVEL
    public static class FIR_SECURITY_LEVEL
    {
        /**
         * Levels 1 to 9 in rising order. INIT_INFO_0 starts with NORMAL, the middle value 5.
         */
        public final static int LOWEST    = 1;
        public final static int LOWER    = 2;
        public final static int LOW        = 3;
        public final static int BELOW_NORMAL = 4;
        public final static int NORMAL    = 5;
        public final static int ABOVE_NORMAL= 6;
        public final static int HIGH    = 7;
        public final static int HIGHER    = 8;
        public final static int HIGHEST    = 9;
    } //FIR_SECURITY_LEVEL
    
    
    // DEVICE_ID
    public static class DEVICE_ID
    {
        public final static short NONE    = 0x00;
        /**
         * The cast is needed because 0xFF is an int literal; as a short it stays 255. The
         * no-argument OpenDevice and CloseDevice and the shorter device-info calls pass this
         * value.
         */
        public final static short AUTO    = (short)0xFF;
    } //DEVICE_ID
    
    
    // DEVICE_NAME
    public static class DEVICE_NAME
    {
        /**
         * These values go in the low byte of the packed ID that OpenDevice(short, short) and the
         * related overloads build.
         */
        public final static short    FDP02    = 0x01;
        public final static short    FDU01    = 0x02;
        public final static short    OSU02    = 0x03;
        public final static short    FDU11    = 0x04;
        public final static short    FSC01    = 0x05;
        public final static short    FDU03    = 0x06;
        public final static short    FDU05    = 0x07;
        public final static short    FDU08    = 0x08;
        public final static short    FDU09    = 0x09;
        
        /**
         * 0xA1 and 0xA2 fit in a short without a cast, since both are below 0x8000.
         */
        public final static short    NND_URU4KB    = 0xA1;
        public final static short    NND_FPC6410    = 0xA2;
    } //DEVICE_NAME
    
    
    // FIR_FORMAT
    public static class FIR_FORMAT
    {
        /**
         * Passed as nFormat to GetFIRFromHandle and GetTextFIRFromHandle. The shorter overloads
         * use STANDARD.
         */
        public final static int STANDARD    = 1;    // Standard format
        public final static int NBAS        = 2;
        public final static int EXTENSION    = 3;
        public final static int STANDARD_AES        = 4;    // Standard format _ AES
        public final static int STANDARD_3DES        = 5;    // Standard format _ 3DES
        public final static int STANDARD_256AES        = 6;    // Standard format _ AES256
    } //FIR_FORMAT
    
    
    // FIR_DATA_TYPE
    public static class FIR_DATA_TYPE
    {
        /**
         * 0 to 2 form a sequence, while ENCRYPTED and LINEPATTERN are single bits above that
         * range.
         */
        public final static int RAW        = 0;
        public final static int INTERMEDIATE    = 1;
        public final static int PROCESSED    = 2;
        public final static int ENCRYPTED    = 16;
        public final static int LINEPATTERN    = 32;
    } //FIR_DATA_TYPE
    
    
    // FIR_PURPOSE
    public static class FIR_PURPOSE
    {
        /**
         * The short Capture and RollCapture overloads default to VERIFY.
         */
        public final static int VERIFY            = 1;
        public final static int IDENTIFY        = 2;
        public final static int ENROLL            = 3;
        public final static int ENROLL_FOR_VERIFICATION_ONLY    = 4;
        public final static int ENROLL_FOR_IDENTIFICATION_ONLY    = 5;
        public final static int AUDIT            = 6;
        public final static int UPDATE            = 16;
    } //FIR_PURPOSE
    
    
    // FIR_FORM
    public static class FIR_FORM
    {        
        /**
         * INPUT_FIR's setters store these values in Form. Form 0, the Java default, matches none
         * of them.
         */
        public final static int HANDLE    = 2;
        public final static int FULLFIR    = 3;
        public final static int TEXTENCODE    = 4;
    } //FIR_FORM
    
    
    // FINGER_ID
    public static class FINGER_ID
    {
        /**
         * Eleven values, 0 to 10; the same count sizes NoMatchFinger, SampleCount and the Quality
         * table.
         */
        public final static byte UNKNOWN        = 0x00;
        public final static byte RIGHT_THUMB    = 0x01;
        public final static byte RIGHT_INDEX    = 0x02;
        public final static byte RIGHT_MIDDLE    = 0x03;
        public final static byte RIGHT_RING        = 0x04;
        public final static byte RIGHT_LITTLE    = 0x05;
        public final static byte LEFT_THUMB        = 0x06;
        public final static byte LEFT_INDEX        = 0x07;
        public final static byte LEFT_MIDDLE    = 0x08;
        public final static byte LEFT_RING        = 0x09;
        public final static byte LEFT_LITTLE    = 0x0A;
    } //FINGER_ID
    
    
    // DEVICE_IO_CONTROL_CODE
    public static class DEVICE_IO_CONTROL_CODE
    {
        // Set Scanner LED
        public final static int    SET_SCLED                         =   0x0101;
        
        // Get Device Instance ID
        public final static int    GET_DEVID                         =   0x0202;
        
        // Set Peripheral Device Value
        public final static int    SET_VALUE                         =   0x0103;
        
        // Get Peripheral Device Value
        public final static int    GET_VALUE                         =   0x0203;
        
        // Check Auto On Status
        public final static int    CHECK_AUTO_ON_STATUS            =   0x0301;
    } //DEVICE_IO_CONTROL_CODE
    
    
    /**
     * Set once by the static block below. The wrappers check it before calling any native
     * function.
     */
    static boolean s_useNative = false;
    /**
     * Runs once when the class initializes, before any constructor. System.loadLibrary maps
     * NBioBSPJNI to the platform's own file name and searches java.library.path.
     */
    static
    {
        try
        {
            System.loadLibrary( "NBioBSPJNI" );
            s_useNative = true;
            System.out.println( "loadLibrary success" );
        }
        catch( Exception | UnsatisfiedLinkError e )
        {
            // A failed load is reported only on standard output. The class still initializes, and
            // the wrappers then return their fallback results.
            s_useNative = false;
            System.out.println( e.getMessage() );
        }
    }
    
    
    /**
     * Declared static, so each native function receives the session handle explicitly. The Java
     * and native signatures must stay in step, because by default a mismatch surfaces as
     * UnsatisfiedLinkError only when that method is first called.
     */
    static native int NBioAPI_NativeInit( NBioBSPJNI obj );
    
    static native int NBioAPI_NativeTerminate( long handle );
    
    static native int NBioAPI_NativeSetSkinResource(String szMsgFileName);    
    
    /**
     * Returns nothing; GetVersion reads m_bspVersion after calling it.
     */
    static native void NBioAPI_NativeGetVersion( long handle, NBioBSPJNI obj );    
    
    static native int NBioAPI_NativeGetInitInfo( long handle, INIT_INFO_0 initInfo );
    
    static native int NBioAPI_NativeSetInitInfo( long handle, INIT_INFO_0 initInfo );
    
    static native int NBioAPI_NativeGetCaptureQualityInfo( long handle, CAPTURE_QUALITY_INFO capInfo );
    
    static native int NBioAPI_NativeSetCaptureQualityInfo( long handle, CAPTURE_QUALITY_INFO capInfo );
    
    static native int NBioAPI_NativeEnumerateDevice( long handle, DEVICE_ENUM_INFO deviceEnumInfo );
    
    static native int NBioAPI_NativeOpenDevice( long handle, short deviceID );    
    
    static native int NBioAPI_NativeCloseDevice( long handle, short deviceID );    
    
    static native int NBioAPI_NativeGetDeviceInfo( long handle, short deviceID, DEVICE_INFO deviceInfo );
    
    static native int NBioAPI_NativeSetDeviceInfo( long handle, short deviceID, DEVICE_INFO deviceInfo );
    
    static native int NBioAPI_NativeAdjustDevice( long handle, WINDOW_OPTION windowOption );
    
    static native short NBioAPI_NativeGetOpenedDeviceID( long handle );
    
    static native int NBioAPI_NativeWriteDataToDevice( long handle, int dwAddress, int dwData );
    
    static native int NBioAPI_NativeReadDataFromDevice( long handle, int dwAddress, Integer peekdata );
    
    static native int NBioAPI_NativeGetFIRFromHandle( long handle, FIR_HANDLE firHandle, FIR firInfo, int nFirType );
    
    static native int NBioAPI_NativeGetTextFIRFromHandle( long handle, FIR_HANDLE firHandle, FIR_TEXTENCODE firTextInfo, int nFirType );
    
    static native int NBioAPI_NativeFreeFIRHandle( long firHandle );
    
    static native int NBioAPI_NativeEnroll( long handle, INPUT_FIR inputFir, FIR_HANDLE enrolledFir, FIR_PAYLOAD payload, int timeout, FIR_HANDLE auditFir, WINDOW_OPTION windowOption );
    
    static native int NBioAPI_NativeCapture( long handle, int nPurpose, FIR_HANDLE capturedFir, int timeout, FIR_HANDLE auditFir, WINDOW_OPTION windowOption );
    
    static native int NBioAPI_NativeRollCapture( long handle, int nPurpose, FIR_HANDLE capturedFir, int timeout, FIR_HANDLE auditFir, WINDOW_OPTION windowOption );
    
    static native int NBioAPI_NativeProcess( long handle, INPUT_FIR inputFir, FIR_HANDLE processedFir );
    
    static native int NBioAPI_NativeCreateTemplate( long handle, INPUT_FIR capturedFir, INPUT_FIR storedTemplate, FIR_HANDLE newTemplate, FIR_PAYLOAD payload );
    
    static native int NBioAPI_NativeVerify( long handle, INPUT_FIR storedTemplate, Boolean bResult, FIR_PAYLOAD payload, int timeout, FIR_HANDLE auditFir, WINDOW_OPTION windowOption );
    
    static native int NBioAPI_NativeVerifyMatchEx( long handle, INPUT_FIR capturedTemplate, INPUT_FIR referenceTemplate, Boolean result, FIR_PAYLOAD payload, MATCH_OPTION option  );
    
    static native int NBioAPI_NativeCheckFinger( long handle, Boolean upStatus );

    static native int NBioAPI_NativeDeviceIoControl( long handle, int dwControlCode, byte[] lpInBuffer );

    static native int NBioAPI_NativeGetMatchAlignInfo( long handle, INPUT_FIR inputFir1, INPUT_FIR inputFir2, MATCHINFO matchinfo );
                        
    
    static native int NBioAPI_NativeNBioBSPToFDx( long handle, INPUT_FIR nbfir, Export.DATA fdxfir, int dwConvType );
    
    static native int NBioAPI_NativeFDxToNBioBSP( long handle, byte []btDataArray, int nStartPos, int nSize, int dwConvType, FIR_HANDLE filterFir );
    
    static native int NBioAPI_NativeImportDataToNBioBSP( long handle, NBioBSPJNI.Export.DATA fdxfir, int dwDataType, int dwFormatType, FIR_HANDLE nbfir );
    
    static native int NBioAPI_NativeNBioBSPToImage( long handle, INPUT_FIR nbfir, NBioBSPJNI.Export.AUDIT export_audit );
    
    static native int NBioAPI_NativeNBioBSPToFeatData( long handle, INPUT_FIR nbfir, NBioBSPJNI.Export.MIN_DATAS MinDatas );
    
    static native int NBioAPI_NativeImageToNBioBSP( long handle, NBioBSPJNI.Export.AUDIT export_audit, FIR_HANDLE nbhandle );
    
    /**
     * This function and the next four codec natives take no session handle.
     */
    static native int NBioAPI_NativeRawToWSQ( byte[] nImageArray, int nWidth, int nHeight, NBioBSPJNI.Export.TEMPLATE_DATA nWsqData, float fBitRate );    
        
    static native int NBioAPI_NativeWSQToRaw(byte[] nImageArray, int nWsqSize, NBioBSPJNI.Export.AUDIT nRawData );
    
    static native int NBioAPI_NativeResizeRaw(byte[] orgImage, NBioBSPJNI.Export.AUDIT newImage, int orgWidth, int orgHeight, int newWidth, int newHeight);
    
    static native int NBioAPI_NativeRawToBMP(byte[] nImageArray, int nWidth, int nHeight, NBioBSPJNI.Export.TEMPLATE_DATA nBmpData );
    
    static native int NBioAPI_NativeBMPToRaw(byte[] nImageArray, int nBmpSize, NBioBSPJNI.Export.AUDIT nRawData );
    
    static native int NBioAPI_NativeImportBioAPIOpaqueToFIRHandle(long handle, byte[] btDataArray, FIR_HANDLE hNewFIR);

    static native int NBioAPI_NativeGetQualityInfo(long handle, INPUT_FIR inputFir, NBioBSPJNI.Export.IMAGE_QUALITY_INFO QualityInfo);

    // for Index Search
    static native int NBioAPI_NativeInitIndexSearchEngine(long handle);
    
    static native int NBioAPI_NativeTerminateIndexSearchEngine(long handle);
    
    static native int NBioAPI_NativeGetIndexSearchInitInfo(long handle, NBioBSPJNI.IndexSearch.INIT_INFO initInfo);
    
    static native int NBioAPI_NativeSetIndexSearchInitInfo(long handle, NBioBSPJNI.IndexSearch.INIT_INFO initInfo);
    
    static native int NBioAPI_NativeAddFIRToIndexSearchDB(long handle, INPUT_FIR inputFir, int ID, NBioBSPJNI.IndexSearch.SAMPLE_INFO sampleInfo);

    static native int NBioAPI_NativeIdentifyDataFromIndexSearchDB(long handle, INPUT_FIR inputFir, int nSecurityLevel, NBioBSPJNI.IndexSearch.FP_INFO fpInfo, int nTimeout);

    static native int NBioAPI_NativeRemoveDataFromIndexSearchDB(long handle, NBioBSPJNI.IndexSearch.FP_INFO fpInfo);

    static native int NBioAPI_NativeRemoveUserFromIndexSearchDB(long handle, int ID);

    static native int NBioAPI_NativeClearIndexSearchDB(long handle);

    static native int NBioAPI_NativeSaveIndexSearchDBToFile(long handle, String strFilePath);
    
    static native int NBioAPI_NativeLoadIndexSearchDBFromFile(long handle, String strFilePath);
    
    static native int NBioAPI_NativeGetDataCountFromIndexSearchDB(long handle, Integer dataCount);
    
    static native int NBioAPI_NativeCheckDataExistFromIndexSearchDB(long handle, NBioBSPJNI.IndexSearch.FP_INFO fpInfo, Boolean bResult);
    
    
    /**
     * An index-search database tied to the outer session. Constructing it initializes the engine
     * on the outer handle, and dispose terminates it. In between, every method resets m_nErrCode,
     * calls native if the library loaded, and returns the stored code.
     */
    public class IndexSearch
    { 
        public class INIT_INFO
        { 
            public int     PresearchRate;
            public int     researved0;
            public int     researved1;
            public int     researved2;
            public int     researved3;
            public int     researved4;
            public int     researved5;
        
            public INIT_INFO()
            {
                // Only PresearchRate gets a non-zero default; the researved fields stay at 0.
                PresearchRate = 12;
            }
        } //INIT_INFO
        
        
        public class SAMPLE_INFO
        { 
            public int     ID;
            /**
             * Eleven bytes, the same count as the FINGER_ID constants.
             */
            public byte[] SampleCount;
        
            public SAMPLE_INFO()
            {
                SampleCount = new byte[11];
            }
        } //SAMPLE_INFO
        
        
        /**
         * Names one stored sample by user ID, finger and sample number. It is passed to Identify,
         * RemoveData and CheckDataExist.
         */
        public class FP_INFO
        { 
            public int     ID;
            public byte FingerID;
            public byte   SampleNumber;
        } //FP_INFO
        
        
        //--------------------------------------------------------------
        // Constructor and Destructor
        //--------------------------------------------------------------    
        public IndexSearch()
        { 
            // A constructor cannot return a code, so the engine-init result is left in the outer
            // m_nErrCode for GetErrorCode.
            m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
            if( s_useNative )
            {
                m_nErrCode = NBioAPI_NativeInitIndexSearchEngine( m_hNBioBSP );
            }
        }
        
        
        /**
         * The terminate result is dropped, and m_nErrCode is left at INVALID_HANDLE. Nothing
         * records that the engine was stopped, so finalization calls terminate again after an
         * explicit dispose.
         */
        public void dispose()
        { 
            m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
            if( s_useNative )
            {
                NBioAPI_NativeTerminateIndexSearchEngine( m_hNBioBSP );
            }
        }
        
        
        @Override
        protected void finalize() throws Throwable
        { 
            dispose();
        }
        //--------------------------------------------------------------    
        // Index Search
        //--------------------------------------------------------------    
        public int GetInitInfo(INIT_INFO initInfo)
        { 
            m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
            if( s_useNative )
            {
                m_nErrCode = NBioAPI_NativeGetIndexSearchInitInfo( m_hNBioBSP, initInfo );
            }
            return m_nErrCode;
        }
        
        
        public int SetInitInfo(INIT_INFO initInfo)
        { 
            m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
            if( s_useNative )
            {
                m_nErrCode = NBioAPI_NativeSetIndexSearchInitInfo( m_hNBioBSP, initInfo );
            }
            return m_nErrCode;
        }
        
        
        public int AddFIR(INPUT_FIR inputFIR, int ID, SAMPLE_INFO sampleInfo)
        { 
            m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
            if( s_useNative )
            {
                m_nErrCode = NBioAPI_NativeAddFIRToIndexSearchDB( m_hNBioBSP, inputFIR, ID, sampleInfo );
            }
            return m_nErrCode;
        }
        
        
        /**
         * Passes -1 as the timeout.
         */
        public int Identify(INPUT_FIR inputFIR, int nSecurityLevel, FP_INFO fpInfo)
        {
            return( Identify( inputFIR, nSecurityLevel, fpInfo, -1 ) );
        }
        
        
        /**
         * The security level and timeout go to native unchanged.
         */
        public int Identify(INPUT_FIR inputFIR, int nSecurityLevel, FP_INFO fpInfo, int timeout)
        { 
            m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
            if( s_useNative )
            {
                m_nErrCode = NBioAPI_NativeIdentifyDataFromIndexSearchDB( m_hNBioBSP, inputFIR, nSecurityLevel, fpInfo, timeout );
            }
            return m_nErrCode;
        }
        
        
        public int RemoveData(FP_INFO fpInfo)
        { 
            m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
            if( s_useNative )
            {
                m_nErrCode = NBioAPI_NativeRemoveDataFromIndexSearchDB( m_hNBioBSP, fpInfo );
            }
            return m_nErrCode;
        }
        
        
        /**
         * Takes only a user ID, whereas RemoveData names a single sample through FP_INFO.
         */
        public int RemoveUser(int ID)
        { 
            m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
            if( s_useNative )
            {
                m_nErrCode = NBioAPI_NativeRemoveUserFromIndexSearchDB( m_hNBioBSP, ID );
            }
            return m_nErrCode;
        }
        
        
        /**
         * Empties the database held by the engine. A file written earlier by SaveDB is left as it
         * is.
         */
        public int ClearDB()
        { 
            m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
            if( s_useNative )
            {
                m_nErrCode = NBioAPI_NativeClearIndexSearchDB( m_hNBioBSP );
            }
            return m_nErrCode;
        }    
        
        
        /**
         * The path goes straight to native, with no checks in Java.
         */
        public int SaveDB(String strFilePath)
        { 
            m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
            if( s_useNative )
            {
                m_nErrCode = NBioAPI_NativeSaveIndexSearchDBToFile( m_hNBioBSP, strFilePath );
            }
            return m_nErrCode;
        }
        
        
        /**
         * Same as SaveDB in the other direction; the path is not checked in Java.
         */
        public int LoadDB(String strFilePath)
        { 
            m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
            if( s_useNative )
            {
                m_nErrCode = NBioAPI_NativeLoadIndexSearchDBFromFile( m_hNBioBSP, strFilePath );
            }
            return m_nErrCode;
        }
        
        
        public int GetDBCount(Integer IndexDBCount)
        { 
            m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
            if( s_useNative )
            {
                m_nErrCode = NBioAPI_NativeGetDataCountFromIndexSearchDB( m_hNBioBSP, IndexDBCount );
            }
            return m_nErrCode;
        }
        
        
        /**
         * Passes fpInfo and bResult straight through to native, like the other IndexSearch
         * methods.
         */
        public int CheckDataExist(FP_INFO fpInfo, Boolean bResult)
        { 
            m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
            if( s_useNative )
            {
                m_nErrCode = NBioAPI_NativeCheckDataExistFromIndexSearchDB( m_hNBioBSP, fpInfo, bResult );
            }
            return m_nErrCode;
        }
        
        
    }
    
    
    /**
     * Reflects the last wrapper that stored a code, whether on this object or on its Export or
     * IndexSearch instances. It is 255 before NativeInit returns.
     */
    public int GetErrorCode()
    {
        return( m_nErrCode );
    }
    
    
    /**
     * True for any value except NONE, including the 255 left by a constructor that could not load
     * the library.
     */
    public boolean IsErrorOccured()
    { 
        return( m_nErrCode != ERROR.NBioAPIERROR_NONE );
    }
    
    
    /**
     * Ends the session once, because clearing the handle makes later dispose or finalize calls
     * skip NativeTerminate. FIR handles and IndexSearch engines made from this session are not
     * released here.
     */
    public void dispose()
    {
        if( s_useNative )
        {
            if( m_hNBioBSP != 0 )
            {
                NBioAPI_NativeTerminate( m_hNBioBSP );
                m_hNBioBSP = 0;
            }
        }
    }
    
    /**
     * Ends a session the caller never disposed. The finally block runs super.finalize even if
     * dispose throws.
     */
    @Override
    protected void finalize() throws Throwable
    { 
        try
        {
            dispose();
        }
        finally
        {
            super.finalize();
        }
    }
    
    
    /**
     * Takes no session handle. The native result is mapped to this class's convention: 1 becomes
     * NONE (0) and any other value becomes 1, so a native 0 is reported as 1.
     */
    public int SetSkinResource(String szMsgFileName)
    {
        m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
        if( s_useNative )
        {
            m_nErrCode = NBioAPI_NativeSetSkinResource( szMsgFileName );
            // native reports success as 1
            m_nErrCode = (m_nErrCode == 1)? 0:1;
        }
        return( m_nErrCode );
    }
    
    
    /**
     * The error field is set to INVALID_HANDLE and never updated here, so GetErrorCode afterwards
     * says nothing about the version call. Without the library this returns "0.0000".
     */
    public String GetVersion()
    { 
        m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
        if( s_useNative )
        {
            NBioAPI_NativeGetVersion( m_hNBioBSP, this );
        }
        return( m_bspVersion );
    }
    
    
    public int GetInitInfo(INIT_INFO_0 initInfo_v0)
    { 
        m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
        if( s_useNative )
        {
            m_nErrCode = NBioAPI_NativeGetInitInfo( m_hNBioBSP, initInfo_v0 );
        }
        return( m_nErrCode );
    }
    
    
    public int SetInitInfo(INIT_INFO_0 initInfo_v0)
    { 
        m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
        if( s_useNative )
        {
            m_nErrCode = NBioAPI_NativeSetInitInfo( m_hNBioBSP, initInfo_v0 );
        }
        return( m_nErrCode );
    }
    
    
    public int GetCaptureQualityInfo(CAPTURE_QUALITY_INFO captureQualityInfo)
    { 
        m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
        if( s_useNative )
        {
            m_nErrCode = NBioAPI_NativeGetCaptureQualityInfo( m_hNBioBSP, captureQualityInfo );
        }
        return( m_nErrCode );
    }
    
    
    public int SetCaptureQualityInfo(CAPTURE_QUALITY_INFO captureQualityInfo)
    { 
        m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
        if( s_useNative )
        {
            m_nErrCode = NBioAPI_NativeSetCaptureQualityInfo( m_hNBioBSP, captureQualityInfo );
        }
        return( m_nErrCode );
    }
    
    
    public int EnumerateDevice(DEVICE_ENUM_INFO deviceEnumInfo)
    { 
        m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
        if( s_useNative )
        {
            m_nErrCode = NBioAPI_NativeEnumerateDevice( m_hNBioBSP, deviceEnumInfo );
        }
        return( m_nErrCode );
    }
    
    
    /**
     * Passes DEVICE_ID.AUTO in place of a packed ID.
     */
    public int OpenDevice()
    {
        m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
        if( s_useNative )
        {
            m_nErrCode = NBioAPI_NativeOpenDevice( m_hNBioBSP, DEVICE_ID.AUTO );
        }
        return( m_nErrCode );
    }
    
    
    /**
     * Packs the name into the low byte and the instance into the high byte: name 0x06 with
     * instance 1 gives 0x0106. A name above 0xFF overlaps the instance bits, and an instance of
     * 0x80 or more makes the short negative.
     */
    public int OpenDevice(short nDeviceName, short nInstance)
    { 
        m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
        if( s_useNative )
        {
            m_nErrCode = NBioAPI_NativeOpenDevice( m_hNBioBSP, (short)(nDeviceName | (nInstance<<8)) );
        }
        return( m_nErrCode );
    }
    
    
    /**
     * Closes using DEVICE_ID.AUTO, the same ID the no-argument OpenDevice passes.
     */
    public int CloseDevice()
    { 
        m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
        if( s_useNative )
        {
            m_nErrCode = NBioAPI_NativeCloseDevice( m_hNBioBSP, DEVICE_ID.AUTO );
        }
        return( m_nErrCode );
    }
    
    
    /**
     * Takes an ID that is already packed, such as the value returned by GetOpenedDeviceID.
     */
    public int CloseDevice(short nDeviceID)
    { 
        m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
        if( s_useNative )
        {
            m_nErrCode = NBioAPI_NativeCloseDevice( m_hNBioBSP, nDeviceID );
        }
        return( m_nErrCode );
    }
    
    
    /**
     * Uses the same packing as OpenDevice(short, short), so both calls must get the same pair to
     * name the same device.
     */
    public int CloseDevice(short nDeviceName, short nInstance)
    { 
        m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
        if( s_useNative )
        {
            m_nErrCode = NBioAPI_NativeCloseDevice( m_hNBioBSP, (short)(nDeviceName | (nInstance<<8)) );
        }
        return( m_nErrCode );
    }
    
    
    /**
     * Reads the settings of the device chosen by DEVICE_ID.AUTO into deviceInfo.
     */
    public int GetDeviceInfo(DEVICE_INFO deviceInfo)
    { 
        m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
        if( s_useNative )
        {
            m_nErrCode = NBioAPI_NativeGetDeviceInfo( m_hNBioBSP, DEVICE_ID.AUTO, deviceInfo );
        }
        return( m_nErrCode );
    }
    
    
    public int SetDeviceInfo(DEVICE_INFO deviceInfo)
    { 
        m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
        if( s_useNative )
        {
            m_nErrCode = NBioAPI_NativeSetDeviceInfo( m_hNBioBSP, DEVICE_ID.AUTO, deviceInfo );
        }
        return( m_nErrCode );
    }
    
    
    /**
     * Uses the same packing as OpenDevice, with nIndexNo in the high byte.
     */
    public int GetDeviceInfo(short nDeviceName, short nIndexNo, DEVICE_INFO deviceInfo)
    { 
        m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
        if( s_useNative )
        {
            m_nErrCode = NBioAPI_NativeGetDeviceInfo( m_hNBioBSP, (short)(nDeviceName | (nIndexNo<<8)), deviceInfo );
        }
        return( m_nErrCode );
    }
    
    
    public int SetDeviceInfo(short nDeviceName, short nIndexNo, DEVICE_INFO deviceInfo)
    { 
        m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
        if( s_useNative )
        {
            m_nErrCode = NBioAPI_NativeSetDeviceInfo( m_hNBioBSP, (short)(nDeviceName | (nIndexNo<<8)), deviceInfo );
        }
        return( m_nErrCode );
    }
    
    
    /**
     * Passes a null window option, which the one-argument overload forwards unchanged.
     */
    public int AdjustDevice()
    {
        return( AdjustDevice( null ) );
    }
    
    
    public int AdjustDevice(WINDOW_OPTION windowOption)
    { 
        m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
        if( s_useNative )
        {
            m_nErrCode = NBioAPI_NativeAdjustDevice( m_hNBioBSP, windowOption );
        }
        return( m_nErrCode );
    }
    
    
    /**
     * Leaves m_nErrCode untouched. Without the library it returns DEVICE_ID.NONE, which is 0.
     */
    public short GetOpenedDeviceID()
    {
        if( s_useNative )
        {
            return( NBioAPI_NativeGetOpenedDeviceID( m_hNBioBSP ) );
        }
        
        return( DEVICE_ID.NONE );
    }
    
    
    /**
     * Returns the native result directly, while m_nErrCode keeps INVALID_HANDLE either way. Use
     * the return value rather than GetErrorCode.
     */
    public int WriteDataToDevice(int dwAddress, int dwData)
    { 
        m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
        if( s_useNative )
        {
            return( NBioAPI_NativeWriteDataToDevice( m_hNBioBSP, dwAddress, dwData ) );
        }
        return( m_nErrCode );
    }
    
    
    /**
     * Like WriteDataToDevice, this returns the native result without storing it in m_nErrCode.
     */
    public int ReadDataFromDevice(int dwAddress, Integer peekdata)
    { 
        m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
        if( s_useNative )
        {
            return( NBioAPI_NativeReadDataFromDevice( m_hNBioBSP, dwAddress, peekdata ) );
        }
        return( m_nErrCode );
    }
    
    
    /**
     * Uses FIR_FORMAT.STANDARD as the format.
     */
    public int GetFIRFromHandle(FIR_HANDLE firHandle, FIR firInfo)
    {
        m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
        if( s_useNative )
        {
            m_nErrCode = NBioAPI_NativeGetFIRFromHandle( m_hNBioBSP, firHandle, firInfo, FIR_FORMAT.STANDARD );
        }
        
        return( m_nErrCode );
    }
    
    
    public int GetFIRFromHandle(FIR_HANDLE firHandle, FIR firInfo, int nFormat)
    { 
        m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
        if( s_useNative )
        {
            m_nErrCode = NBioAPI_NativeGetFIRFromHandle( m_hNBioBSP, firHandle, firInfo, nFormat );
        }
        
        return( m_nErrCode );
    }
    
    
    /**
     * Uses FIR_FORMAT.STANDARD, like the binary GetFIRFromHandle.
     */
    public int GetTextFIRFromHandle(FIR_HANDLE firHandle, FIR_TEXTENCODE firTextInfo)
    { 
        m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
        if( s_useNative )
        {
            m_nErrCode = NBioAPI_NativeGetTextFIRFromHandle( m_hNBioBSP, firHandle, firTextInfo, FIR_FORMAT.STANDARD );
        }
        
        return( m_nErrCode );
    }
    
    
    public int GetTextFIRFromHandle(FIR_HANDLE firHandle, FIR_TEXTENCODE firTextInfo, int nFormat)
    { 
        m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
        if( s_useNative )
        {
            m_nErrCode = NBioAPI_NativeGetTextFIRFromHandle( m_hNBioBSP, firHandle, firTextInfo, nFormat );
        }
        
        return( m_nErrCode );
    }
    
    
    /**
     * Passes no input FIR, -1 as the timeout, no audit handle and no window options.
     */
    public int Enroll(FIR_HANDLE enrolledFir, FIR_PAYLOAD payload)
    { 
        return( Enroll( null, enrolledFir, payload, -1, null, null ) );
    }
    
    
    /**
     * The arguments reach native unchanged. Any FIR that native stores in a FIR_HANDLE stays
     * allocated until that handle's dispose or finalize runs.
     */
    public int Enroll(INPUT_FIR inputFir, FIR_HANDLE enrolledFir, FIR_PAYLOAD payload, int timeout, FIR_HANDLE auditFir, WINDOW_OPTION windowOption)
    { 
        m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
        if( s_useNative )
        {
            m_nErrCode = NBioAPI_NativeEnroll( m_hNBioBSP, inputFir, enrolledFir, payload, timeout, auditFir, windowOption );
        }
        return( m_nErrCode );
    }
    
    
    /**
     * Passes FIR_PURPOSE.VERIFY, -1 as the timeout, no audit handle and no window options.
     */
    public int Capture(FIR_HANDLE capturedFir)
    {
        return( Capture( FIR_PURPOSE.VERIFY, capturedFir, -1, null, null ) );
    }
    
    
    /**
     * Prepares CaptureData before the library check, so the option object is updated even without
     * native support. An existing CaptureData is reused, not replaced.
     */
    public int Capture(int nPurpose, FIR_HANDLE capturedFir, int timeout, FIR_HANDLE auditFir, WINDOW_OPTION windowOption)
    {
        m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
        
        // PopupCallBack Instance 를 생성한다.
        if( windowOption != null )
        {
            if( windowOption.CaptureCallback != null )
            {
                if( windowOption.CaptureData == null )
                {
                    windowOption.CaptureData = new CAPTURED_DATA();
                }
            }
        }

        if( s_useNative )
        {
            m_nErrCode = NBioAPI_NativeCapture( m_hNBioBSP, nPurpose, capturedFir, timeout, auditFir, windowOption );
        }
        return( m_nErrCode );
    }
    
    
    /**
     * Uses the same defaults as the short Capture: VERIFY, -1, no audit handle and no window
     * options.
     */
    public int RollCapture(FIR_HANDLE capturedFir)
    {
        return( RollCapture( FIR_PURPOSE.VERIFY, capturedFir, -1, null, null ) );
    }
    
    
    /**
     * Takes the same arguments as Capture, but windowOption passes through untouched, so no
     * CaptureData is created here.
     */
    public int RollCapture(int nPurpose, FIR_HANDLE capturedFir, int timeout, FIR_HANDLE auditFir, WINDOW_OPTION windowOption)
    {
        m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
        if( s_useNative )
        {
            m_nErrCode = NBioAPI_NativeRollCapture( m_hNBioBSP, nPurpose, capturedFir, timeout, auditFir, windowOption );
        }
        return( m_nErrCode );
    }
    
    
    /**
     * Sends the input FIR in whichever form its Form tag names; the result goes into
     * processedTemplate.
     */
    public int Process(INPUT_FIR capturedTemplate, FIR_HANDLE processedTemplate)
    {
        m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
        if( s_useNative )
        {
            m_nErrCode = NBioAPI_NativeProcess( m_hNBioBSP, capturedTemplate, processedTemplate );
        }
        return( m_nErrCode );
    }
    
    
    /**
     * Both INPUT_FIR arguments carry their own Form tag, so they can use different FIR forms.
     */
    public int CreateTemplate(INPUT_FIR capturedFir, INPUT_FIR storedTemplate, FIR_HANDLE newTemplate, FIR_PAYLOAD payload)
    {
        m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
        if( s_useNative )
        {
            m_nErrCode = NBioAPI_NativeCreateTemplate( m_hNBioBSP, capturedFir, storedTemplate, newTemplate, payload );
        }
        return( m_nErrCode );
    }
    
    
    /**
     * Passes -1 as the timeout, with no audit handle and no window options.
     */
    public int Verify(INPUT_FIR storedTemplate, Boolean bResult, FIR_PAYLOAD payload)
    { 
        return( Verify( storedTemplate, bResult, payload, -1, null, null ) );
    }
    
    
    public int Verify(INPUT_FIR storedTemplate, Boolean bResult, FIR_PAYLOAD payload, int timeout, FIR_HANDLE auditFir, WINDOW_OPTION windowOption)
    { 
        m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
        if( s_useNative )
        {
            m_nErrCode = NBioAPI_NativeVerify( m_hNBioBSP, storedTemplate, bResult, payload, timeout, auditFir, windowOption );
        }
        return( m_nErrCode );
    }
    
    
    /**
     * Passes a null MATCH_OPTION to the five-argument overload.
     */
    public int VerifyMatch(INPUT_FIR inputFir1, INPUT_FIR inputFir2, Boolean bResult, FIR_PAYLOAD payload)
    { 
        return( VerifyMatch( inputFir1, inputFir2, bResult, payload, null  ) );
    }
    
    
    /**
     * Works like VerifyMatch with a fresh MATCH_OPTION whose only change is Reserved[0] set to 2.
     * The option is built even when native support is unavailable.
     */
    public int VerifyFakeMatch(INPUT_FIR inputFir1, INPUT_FIR inputFir2, Boolean bResult, FIR_PAYLOAD payload)
    { 
        m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
        MATCH_OPTION option = new MATCH_OPTION();
        option.Reserved[0] = 2;
        if( s_useNative )
        {
            m_nErrCode = NBioAPI_NativeVerifyMatchEx( m_hNBioBSP, inputFir1, inputFir2, bResult, payload, option );
        }
        return( m_nErrCode );
    }
    
    
    public int VerifyMatch(INPUT_FIR inputFir1, INPUT_FIR inputFir2, Boolean bResult, FIR_PAYLOAD payload, MATCH_OPTION option)
    { 
        m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
        if( s_useNative )
        {
            m_nErrCode = NBioAPI_NativeVerifyMatchEx( m_hNBioBSP, inputFir1, inputFir2, bResult, payload, option );
        }
        return( m_nErrCode );
    }
    
    
    /**
     * Passes bUp to native as given and stores the result like the other wrappers.
     */
    public int CheckFinger(Boolean bUp)
    {
        m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
        if( s_useNative )
        {
            m_nErrCode = NBioAPI_NativeCheckFinger( m_hNBioBSP, bUp );
        }
        return( m_nErrCode );
    }    
    
    
    /**
     * The control code usually comes from DEVICE_IO_CONTROL_CODE, and the buffer is passed as
     * given.
     */
    public int DeviceIoControl(int dwControlCode, byte[] lpInBuffer)
    { 
        m_nErrCode = ERROR.NBioAPIERROR_INVALID_HANDLE;
        if( s_useNative )
        {
            m_nErrCode = NBioAPI_NativeDeviceIoControl( m_hNBioBSP, dwControlCode, lpInBuffer );
        }
        return( m_nErrCode );
    } 
    
    
    /**
     * Keeps the result in a local, so m_nErrCode keeps whatever the previous call set; rely on the
     * return value. matchinfo is a MATCHINFO whose NativeInit and NativeSetData size and fill it.
     */
    public int GetMatchInfo(INPUT_FIR inputFir1, INPUT_FIR inputFir2, MATCHINFO matchinfo)
    { 
        int rc = ERROR.NBioAPIERROR_INVALID_HANDLE;
        if( s_useNative )
        {
            rc = NBioAPI_NativeGetMatchAlignInfo( m_hNBioBSP, inputFir1, inputFir2, matchinfo );
        }
        return rc;
    }
    
    
    /**
     * The low values pick a mode and the options sit in separate bits from 0x00010000 up, so a
     * mode and options combine with |. For example, INVISIBLE | NO_WELCOME is 0x00040001.
     */
    public static class WINDOW_STYLE
    {
    
        /**
         * POPUP is 0, so it is the mode whenever no mode bit is set; WINDOW_OPTION starts with it.
         */
        public final static int POPUP        = 0x00000000;
        public final static int INVISIBLE    = 0x00000001;
        public final static int CONTINUOUS    = 0x00000002;
    
        // option
        public final static int NO_FPIMG        = 0x00010000;
    
        public final static int TOPMOST        = 0x00020000;// 항상맨위.
        public final static int NO_WELCOME    = 0x00040000;
        public final static int NO_TOPMOST     = 0x00080000;// 맨위 아님.
        
    } //WINDOW_STYLE
    
    
}
