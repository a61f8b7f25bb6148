package org.draderen.mojo;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * A class for generating and scanning QRcodes
 *
 */
public abstract class QRCodeService {

    /**
     * Encode a string to a QRCode image. Generates a standard size 1200px x 1200px QRCode image.
     *
     * @param hex the string/hex to encode (usually the tag)
     * @param foregroundColor the foreground color of the QRCode
     * @param qrCodePath the path to save the image to (should include filename; should end with ".png")
     * @throws com.google.zxing.WriterException failed to generate QRCode image
     * @throws IOException failed to write QRCode image to file
     */
    public static void encode(final String hex, final Color foregroundColor, Path qrCodePath) throws WriterException, IOException {
        // Uses a 1200 by 1200 pixel image when the caller gives no size.
        encode(hex, 1200, 1200, foregroundColor, qrCodePath);
    }

    /**
     * Encode a string to a QRCode image.
     *
     * @param text the string/hex to encode (usually the tag)
     * @param width the width of the image
     * @param height the height of the image
     * @param foregroundColor the foreground color of the QRCode
     * @param qrCodePath the path to save the image to (should include filename; should end with ".png")
     * @throws com.google.zxing.WriterException failed to generate QRCode image
     * @throws IOException failed to write QRCode image to file
     */
    public static void encode(final String text, int width, int height, final Color foregroundColor, Path qrCodePath) throws WriterException, IOException {
        QRCodeWriter qrcw = new QRCodeWriter();
        // The writer can return a matrix larger than the requested size when the data does not
        // fit.
        BitMatrix bitMatrix = qrcw.encode(text, BarcodeFormat.QR_CODE, width, height);

        if (foregroundColor != null) {
            // Can dye a QRcode image if a foreground colour is provided
            BufferedImage img = MatrixToImageWriter.toBufferedImage(bitMatrix);

            // Redrawn into ARGB so that single pixels can take any colour, alpha included.
            BufferedImage image = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
            image.getGraphics().drawImage(img, 0, 0, null);
            image.flush();

            int frgb = foregroundColor.getRGB();
            for (int w = 0; w < image.getWidth(); w++) {
                for (int h = 0; h < image.getHeight(); h++) {
                    int rgb = image.getRGB(w, h);
                    // Only pure opaque white is kept; every other pixel, the black modules
                    // included, becomes the given colour.
                    if (rgb != 0xFFFFFFFF) {
                        // Not white... so let's change the colour
                        image.setRGB(w, h, frgb);
                    }
                }
            }
            image.flush();

            // Write out the file
            try (FileOutputStream fos = new FileOutputStream(qrCodePath.toFile())) {
                ImageIO.write(image, "png", fos);
                fos.flush();
            }
        } else {
            // QRCode keeps the default colours
            MatrixToImageWriter.writeToPath(bitMatrix, "PNG", qrCodePath);
        }
    }

    /**
     *
     * @param qrCode the URL of the stored QRCode image
     * @return the tag contained in the QRCode image
     * @throws NotFoundException
     * @throws IOException
     * @throws FormatException
     * @throws ChecksumException
     */
    public static String decode(URL qrCode) throws IOException, NotFoundException, FormatException, ChecksumException {
        // Get the image
        BufferedImage originalBufferedImage = ImageIO.read(qrCode);
        
        // Resize the image to a fixed size
        BufferedImage bufferedImage = new BufferedImage(1200, 1200, BufferedImage.TYPE_BYTE_BINARY); 
        // The input is scaled to 1200 by 1200 in one-bit form, so any aspect ratio gets stretched,
        // and averaging smooths the edges before thresholding.
        Image resized = originalBufferedImage.getScaledInstance(bufferedImage.getWidth(), bufferedImage.getHeight(), Image.SCALE_AREA_AVERAGING);
        Graphics2D g2d = bufferedImage.createGraphics();
        g2d.drawImage(resized, 0, 0, null);
        g2d.dispose();

        // The buffered image
        LuminanceSource source = new BufferedImageLuminanceSource(bufferedImage);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

        // Decode the barcode
        QRCodeReader qrCodeReader = new QRCodeReader();
        Map hintMap = new HashMap<>();
        // An encode hint placed in the decode map; the reader only acts on the decode hints.
        hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
        hintMap.put(DecodeHintType.TRY_HARDER, DecodeHintType.TRY_HARDER);
        // PURE_BARCODE expects an unrotated code with a plain border, which is fast but fails on
        // photos.
        hintMap.put(DecodeHintType.PURE_BARCODE, DecodeHintType.PURE_BARCODE);
        try {
            Result result = qrCodeReader.decode(bitmap, hintMap);
            return result.getText();
        } catch (Exception e) {
            // On failure remove PURE_BARCODE and try again.
            hintMap.remove(DecodeHintType.PURE_BARCODE);
            // Second try without PURE_BARCODE so a code inside a larger picture can be found; if
            // this fails too, its exception reaches the caller.
            Result result = qrCodeReader.decode(bitmap, hintMap);
            return result.getText();
        }
    }
}
