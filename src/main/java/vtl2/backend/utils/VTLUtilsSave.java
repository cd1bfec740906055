/*
 * Exports nodes and chart data to files chosen through a dialog. A node is rendered to an upscaled
 * image, which is then written as PNG or placed on an A4 PDF page. A chart's first series can
 * instead be written as CSV. Each export opens fileChooser with its own remembered-directory
 * field. When the user picks a file, the export stores that file's parent so the next dialog of
 * that kind starts there.
 */
package vtl2.backend.utils;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;
import javafx.scene.transform.Transform;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

public class VTLUtilsSave {

    /**
     * fileChooser overwrites this with the last chosen file, which is null when a dialog is
     * cancelled.
     */
    public static File DEFAULT_ROOT_DIRECTORY = new File(System.getProperty("user.dir"));

    /**
     * Last directories used for each kind of export. They are null until first use, which makes
     * fileChooser fall back to the working or home directory.
     */
    public static File DEFAULT_SAVE_REPORT = null;
    public static File DEFAULT_SAVE_MOVIE = null;
    public static File DEFAULT_SAVE_GRAPH_PNG = null;
    public static File DEFAULT_SAVE_EXPERIMENT_PNG = null;
    public static File DEFAULT_SAVE_EXPERIMENT = null;
    public static File DEFAULT_SAVE_GRAPH_CSV = null;
    public static File DEFAULT_SAVE_CSV = null;

    public static File fileChooser(Scene scene, File defaultDirectory, String title, FileChooser.ExtensionFilter extensionFilter, boolean saveNotLoad){
        return fileChooser(scene, defaultDirectory, title, new FileChooser.ExtensionFilter[]{extensionFilter}, saveNotLoad );
    }


    /**
     * When no directory is given, falls back to the working directory, else the home directory; if
     * neither exists, the dialog opens at its own default. The scene must already be attached to a
     * window, which owns the dialog.
     */
    public static File fileChooser(Scene scene, File defaultDirectory, String title, FileChooser.ExtensionFilter[] extensionFilters, boolean saveNotLoad){
        if (defaultDirectory == null){
            if (new File(System.getProperty("user.dir")).exists()) {
                defaultDirectory = new File(System.getProperty("user.dir"));
                DEFAULT_ROOT_DIRECTORY = new File(System.getProperty("user.dir"));
            } else if  ( new File(System.getProperty("user.home")).exists()){
                defaultDirectory = new File(System.getProperty("user.home"));
                DEFAULT_ROOT_DIRECTORY = new File(System.getProperty("user.home"));
            }
        }

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(title);
        if (defaultDirectory != null) fileChooser.setInitialDirectory(defaultDirectory);



        fileChooser.getExtensionFilters().addAll(extensionFilters);



        File file;

        if (saveNotLoad) file =  fileChooser.showSaveDialog(scene.getWindow());
        else             file = fileChooser.showOpenDialog(scene.getWindow());


        // Records the chosen file itself, or null after a cancelled dialog, in the shared root
        // field.
        DEFAULT_ROOT_DIRECTORY = file;
        return file;
    }

    /**
     * Returns false when the image could not be written.
     */
    public static boolean saveImageViewToPng(ImageView imageView, File file){
        // The snapshot renders the view at its fit size, so an upscaled image from nodeToImageView
        // keeps its resolution.
        WritableImage chartWrtImg = imageView.snapshot(new SnapshotParameters(), null);
        try {
            ImageIO.write(SwingFXUtils.fromFXImage(chartWrtImg, null), "png", file);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The default factor 3.125 renders the node at that many times its on-screen size.
     */
    public static ImageView nodeToImageView(Node node){ return nodeToImageView(node,3.125);}

    /**
     * Measures the node with two plain snapshots, then renders it again through a scale transform
     * into an image of the scaled size. For example, a 400 × 300 node at 3.125 gives a 1250 × 937
     * image, with the height truncated by the int cast.
     */
    public static ImageView nodeToImageView(Node node, double scale){

        double width = node.snapshot(null,null).getWidth();
        double height = node.snapshot(null,null).getHeight();
        System.out.println(width);
        System.out.println(height);

        WritableImage image = new WritableImage((int) (width * scale), (int) (height * scale));

        SnapshotParameters spa = new SnapshotParameters();
        spa.setTransform(Transform.scale(scale, scale));
        ImageView view = new ImageView(node.snapshot(spa, image));

        view.setFitWidth(width * scale);
        view.setFitHeight(height * scale);

        return view;
    }

    public static void saveAsPng(Node node){

        // The image is captured before the dialog opens, so it shows the node as it was when the
        // export was requested.
        ImageView imageView = nodeToImageView(node);

        File file = fileChooser(node.getScene(),
                DEFAULT_SAVE_GRAPH_PNG,
                "Save graph to png",
                new FileChooser.ExtensionFilter("PNG files (*.png)", "*.png"),
                true);

        // Dialog was cancelled
        if (file == null) return;

        // Remembers the folder, not the file, so the next PNG or PDF export starts there.
        DEFAULT_SAVE_GRAPH_PNG =  file.getParentFile();

        if (!saveImageViewToPng(imageView, file)) new Alert(Alert.AlertType.ERROR, "The graph could not be saved to " + file.getPath()).show();
    }



    public static void saveGraphAsPdf(Node node){

        ImageView imageView = nodeToImageView(node);

        // Shares the directory remembered by the PNG export.
        File file = fileChooser(node.getScene(),
                DEFAULT_SAVE_GRAPH_PNG,
                "Save extended graph view to pdf",
                new FileChooser.ExtensionFilter("PDF files (*.pdf)", "*.pdf"),
                true);

        // Dialog was cancelled
        if (file == null) return;

        DEFAULT_SAVE_GRAPH_PNG = file.getParentFile();

        saveImageViewToPng(imageView, file);




        Rectangle pageSize;
        // An A4 page with a light grey background; the image below is given the same grey.
        pageSize = new Rectangle(PageSize.A4);
        pageSize.setBackgroundColor(new BaseColor(244, 244, 244));
        Document report = new Document(pageSize);
        PdfWriter writer = null;
        try {
        // If opening the file fails, the user is told and nothing more is written.
        writer = PdfWriter.getInstance(report, new FileOutputStream(file));
        } catch (DocumentException | FileNotFoundException e) {
        e.printStackTrace();
        new Alert(Alert.AlertType.ERROR, "The graph could not be saved: " + e.getMessage()).show();
        return;
        }

        report.open();
        report.addTitle("Exported plot");
        report.addCreationDate();
        report.addAuthor("ETHermodynamics version 2.0.2");

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        WritableImage chartWrtImg = imageView.snapshot(new SnapshotParameters(), null);
        try {
            ImageIO.write(SwingFXUtils.fromFXImage(chartWrtImg, null), "png", byteArrayOutputStream);
            Image graphImg = Image.getInstance(byteArrayOutputStream.toByteArray());
            // The width fills the page minus twice the left margin, and the height keeps the
            // node's layout aspect ratio. With iText's default 36-point margins on the 595-point
            // A4 width, an 800 × 600 node is drawn 523 by 392.25.
            graphImg.scaleAbsolute(report.getPageSize().getWidth()-2*report.leftMargin(), (float) ((report.getPageSize().getWidth()-2*report.leftMargin())*node.getLayoutBounds().getHeight()/node.getLayoutBounds().getWidth())) ;
            graphImg.setBackgroundColor(new BaseColor(244, 244, 244));
            report.add(graphImg);
        } catch ( IOException | DocumentException e) {
            e.printStackTrace();
        }


        report.close();

        // The writer is not null here: a failure to open the file returned above.
        assert writer != null;
        writer.close();
    }


    /**
     * Writes the axis labels as a header, then one x,y row per point of the first series only,
     * with a decimal point in any default locale.
     */
    public static void saveGraphAsCsv(Pane rootPane, XYChart<Number,Number> chart){

        System.out.println("Save as CSV");
        File file = VTLUtilsSave.fileChooser(rootPane.getScene(),
                VTLUtilsSave.DEFAULT_SAVE_GRAPH_CSV,
                "Save graph to csv",
                new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv"),
                true);



        // A cancelled dialog writes nothing.
        if (file != null){
            VTLUtilsSave.DEFAULT_SAVE_GRAPH_CSV =  file.getParentFile();

            // Try-with-resources closes the file even when writing fails, and any failure is only
            // printed to the console.
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
                bw.write(String.format("%s,%s\n", chart.getXAxis().getLabel(), chart.getYAxis().getLabel()));

                ObservableList<XYChart.Data<Number, Number>> series0 = chart.getData().get(0).getData();

                // %f prints six decimals, so 1.5 is written as 1.500000.
                for (int n=0;n < series0.size();n++)
                    bw.write(String.format(Locale.ENGLISH, "%f,%f\n", series0.get(n).getXValue().doubleValue(), series0.get(n).getYValue().doubleValue()));
            } catch (Exception e) {
                System.out.println("Can not save graph data to " + file.getPath());
                e.printStackTrace();
            }
        }

    }



}
