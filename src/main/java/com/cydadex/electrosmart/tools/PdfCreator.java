/*
 * Renders a stored ECG as a landscape A4 PDF report. The constructor loads the ECG row, its
 * conclusions, operator and patient into fields. ExportPdf then takes one of two paths. On KitKat
 * and later it draws each page directly on a PrintedPdfDocument canvas. On older versions it
 * renders ECGCanvas bitmaps and places them with PDFWriter, adding page numbers once every segment
 * is drawn. Both paths query the ECG's segments, build a filtered packet group and a fixed
 * rectangular pulse for each, and loop one page at a time, advancing an offset by the width each
 * graph reports. Each page gets the channel graphs in one or two columns, a single-channel strip
 * along the bottom with a marker rectangle, and header boxes and footers drawn from the shared
 * fields and paints.
 */
package com.cydadex.electrosmart.tools;

import android.annotation.TargetApi;
import android.app.Activity;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.util.SparseArray;

import com.cydadex.electrosmart.R;
import com.cydadex.electrosmart.data.ECGDataHandler;
import com.cydadex.electrosmart.data.ECGPacket;
import com.cydadex.electrosmart.data.ECGPacketGroup;
import com.cydadex.electrosmart.data.PatientObject;
import com.cydadex.electrosmart.data.QRSInfo;
import com.cydadex.electrosmart.data.SegmentObject;
import com.cydadex.electrosmart.data.db.DataProvider;
import com.cydadex.electrosmart.data.filters.FiltersCascadeType1;
import com.cydadex.electrosmart.graphics.views.ECGCanvas;

import crl.android.pdfwriter.PDFWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Each instance is bound at construction to one ECG id, destination path, pair of zoom factors and
 * column layout, and ExportPdf is its only public method.
 */
public class PdfCreator
{
	//Local objects
	private Activity mCurrentActivity;
	//Class variables
	private int mColumns;
	/**
	 * File path written by both export paths; opening it with FileOutputStream replaces any
	 * existing content.
	 */
	private String mFileDestination;
	/**
	 * Used as the selection argument both for the single ECG row read in the constructor and for
	 * the segment queries of the export paths.
	 */
	private long mEcgId;
	/**
	 * Scales the channel graphs, the pulse width and the printed mm/mV and mm/sec label, and is
	 * the divisor of the strip ratio.
	 */
	private float mRegistersZoom;
	/**
	 * Scale of the bottom strip; divided by mRegistersZoom and capped at 1 to size the marker
	 * rectangle drawn over the strip.
	 */
	private float mFixedRegisterZoom;
	/**
	 * Must be non-null: both header methods call length() on it to wrap it into rows.
	 */
	private String mConclusions;
	private PatientObject mCurrentPatient;
	/**
	 * Epoch milliseconds of the ECG, used as the reference date when computing the patient's age,
	 * so the age is the age at recording time.
	 */
	private long mCurrentEcgDate;
	private String mOperatorName;
	//Constants
	public static final float ZOOM_X = 25.00f;
	/**
	 * ZOOM_Y and ZOOM_X are only multiplied by mRegistersZoom to print the scale label; for
	 * example, a zoom of 1.5 prints 15.0mm/mV - 37.5mm/sec.
	 */
	public static final float ZOOM_Y = 10.00f;
	/**
	 * Height of every channel bitmap in DrawRegister, equal to the height of the grid rectangle
	 * that pageConfiguration draws at y 68.
	 */
	public static final int REGISTERS_HEIGHT = 468;
	//Paints
	private Paint mNormalTextPaint;
	/**
	 * Both paints are shared by every page and every segment; the header methods toggle alignment
	 * and underline and reset the normal paint, so any later drawing depends on them leaving size
	 * 8 and left alignment in place.
	 */
	private Paint mBoldTextPaint;
	//Ecgs query projection
	private static final String[] ECGS_PROJECTION = new String[]
	{
		"_id",
		"ecg_date",
		"user_id",
		"first_name",
		"last_name",
		"document_type",
		"document_number",
		"birth_date",
		"created_user",
		"exported",
		"conclusions",
		"operator_name",
		"operator_license_number"
	};
	
	//Constructor
	public PdfCreator(Activity activity, String path, long ecgId, float registersZoom, float fixedRegisterZoom, boolean viewMode)
	{
		// The ECG row queried below must exist: the cursor is moved to the first row without
		// checking the result, and its columns are read straight away. Of the projected columns,
		// user_id, ecg_date, conclusions and operator_name are read.
		this.mCurrentActivity = activity;
		this.mFileDestination = path;
		this.mEcgId = ecgId;
		// viewMode true gives one column, false gives two; every layout branch tests mColumns
		// against exactly these values.
		this.mColumns = viewMode ? 1 : 2;
		this.mRegistersZoom = registersZoom;
		this.mFixedRegisterZoom = fixedRegisterZoom;
		//Load conclusions, operator and patient
		Cursor ecgCursor = this.mCurrentActivity.getApplicationContext().getContentResolver().query(
			DataProvider.EcgsColumns.CONTENT_URI,
			PdfCreator.ECGS_PROJECTION,
			"_id = ?",
			new String[]{ String.valueOf(this.mEcgId) },
			null
		);
		//Get values
		ecgCursor.moveToFirst();
		//Get conclusions
		this.mConclusions  = ecgCursor.getString(ecgCursor.getColumnIndex("conclusions"));
		//Get operator name
		this.mOperatorName  = ecgCursor.getString(ecgCursor.getColumnIndex("operator_name"));
		//Load patient
		this.mCurrentPatient = new PatientObject(
			Uri.withAppendedPath(DataProvider.UsersColumns.CONTENT_URI, ecgCursor.getString(ecgCursor.getColumnIndex("user_id"))),
			this.mCurrentActivity
		);
		//Get ecg date
		this.mCurrentEcgDate = ecgCursor.getLong(ecgCursor.getColumnIndex("ecg_date"));
		//Close cursor
		ecgCursor.close();
		//Create paints
		this.mNormalTextPaint = new Paint();
		// Both paints use size 8; the normal paint keeps its default color and style.
		this.mNormalTextPaint.setTextSize(8);
		// Fill style with fake bold simulates a bold weight with the default typeface, used for
		// labels and titles.
		mBoldTextPaint = new Paint();
		this.mBoldTextPaint.setColor(Color.BLACK);
		this.mBoldTextPaint.setStyle(Paint.Style.FILL); 
		this.mBoldTextPaint.setTextSize(8);
		this.mBoldTextPaint.setFakeBoldText(true);
	}
	
	/**
	 * Draws the header of one KitKat page in page coordinates, with the origin at the top left and
	 * y growing downward. It must run after the graph drawing has restored the canvas, otherwise
	 * the translation and clip would shift or hide the text. It writes the signature and operator,
	 * the patient name, age and birth date, the wrapped conclusions, the channel labels for the
	 * current column layout and the underlined conclusions title. It leaves mNormalTextPaint reset
	 * to size 8 with left alignment.
	 */
	private void pageConfigurationKitKat(Canvas canvas)
	{
		//Add signatures
		canvas.drawText(
			this.mCurrentActivity.getString(R.string.pdf_signature),
			6.00f,
			35.00f,
			this.mNormalTextPaint
		);
		//Draw signature line
		canvas.drawLine(50.00f, 38.00f, 160.00f, 38.00f, this.mNormalTextPaint);
		//Write operator name
		this.mNormalTextPaint.setTextAlign(Paint.Align.CENTER);
		// Centered alignment puts the operator name under the signature line drawn just above.
		canvas.drawText(this.mOperatorName,
			100.00f,
			48.00f,
			this.mNormalTextPaint
		);
		// Restored at once because every later text on the page is laid out with left alignment.
		this.mNormalTextPaint.setTextAlign(Paint.Align.LEFT);
		//Add patient data
		canvas.drawText(this.mCurrentActivity.getString(R.string.pdf_patient),
			171.00f,
			14.00f,
			this.mBoldTextPaint
			);
		// Labels are bold at x 171, with their values drawn in the normal paint at x offsets
		// chosen to follow each label.
		canvas.drawText(this.mCurrentActivity.getString(R.string.pdf_age),
			171.00f,
			24.00f,
			this.mBoldTextPaint
		);
		canvas.drawText(this.mCurrentActivity.getString(R.string.pdf_birth_date),
			171.00f,
			34.00f,
			this.mBoldTextPaint
		);
		canvas.drawText(this.mCurrentPatient.getCompleteName(),
			215.00f,
			14.00f,
			this.mNormalTextPaint
		);
		// The age is measured against the ECG date, not the current date; see getDiffYears for the
		// rounding.
		Calendar currentEcgCalendar = Calendar.getInstance();
		currentEcgCalendar.setTimeInMillis(this.mCurrentEcgDate);
		canvas.drawText(String.valueOf(this.getDiffYears(this.mCurrentPatient.getBirthDate(), currentEcgCalendar)),
			198.00f,
			24.00f,
			this.mNormalTextPaint
		);
		//Add birth date
		Calendar calendar = this.mCurrentPatient.getBirthDate();
		// Formats the birth date as day/month/year.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		// Uses the birth calendar's own time zone so the printed day is the stored day and not one
		// shifted by the device zone.
		dateFormat.setTimeZone(calendar.getTimeZone());
		canvas.drawText(dateFormat.format(calendar.getTime()),
			261.00f,
			34.00f,
			this.mNormalTextPaint
		);
		//Add conclusions
		CharSequence partialConclusionSequence;
		// The first conclusions row holds at most 90 characters, drawn after the title; the next
		// three rows hold at most 110 each.
		boolean moreText = true;
		int initialPosition = 0;
		int finalPosition;
		//Detect when conclusion is higher than the total
		int totalLenght = this.mConclusions.length();
		// For example, with a 40-character text, finalPosition is 40, the whole text fits and
		// moreText turns false below.
		finalPosition = 90 > totalLenght ? totalLenght : 90;
		partialConclusionSequence = finalPosition < totalLenght ?
			this.mConclusions.subSequence(initialPosition, finalPosition) : this.mConclusions.subSequence(initialPosition, totalLenght);
		// When the text fits in the first row, nothing is cut and no further rows are drawn.
		if(finalPosition == totalLenght)
		{
			moreText = false;
		}
		if(moreText)
		{
			// Walks back from the 90-character cap to just after the last space, so a word is not
			// split. For example, if index 84 is the last space, the row holds characters 0 to 84.
			// With no space at all, finalPosition reaches 0 and the first row is drawn empty.
			while(finalPosition > 0)
			{
				if(partialConclusionSequence.charAt(finalPosition - 1) != ' ')
				{
					--finalPosition;
				}
				else
				{
					break;
				}
			}
		}
		//Reset paint
		this.mNormalTextPaint.reset();
		this.mNormalTextPaint.setStrokeWidth(0.00f);
		this.mNormalTextPaint.setTextSize(8);
		// The row starts at x 415, to the right of the conclusions title.
		canvas.drawText(this.mConclusions.substring(initialPosition, finalPosition), 415.00f, 14.00f, this.mNormalTextPaint);
		initialPosition = finalPosition;
		//Write for rested lines
		totalLenght = this.mConclusions.length();//The length of all text
		// Rows are drawn at y 24, 34 and 44 (24 + i * 10), inside the header box.
		int rowLength = 110;//Space for next 3 rows
		for(int i = 0; i < 3; i++)
		{
			if(moreText)
			{
				//Detect when conclusion is higher than the total
				finalPosition = totalLenght > initialPosition + rowLength ? initialPosition + rowLength : totalLenght;
				// The chunk runs from the end of the previous row to at most 110 characters
				// further, or to the end of the text.
				partialConclusionSequence = finalPosition < totalLenght ?
					this.mConclusions.subSequence(initialPosition, finalPosition) : this.mConclusions.subSequence(initialPosition, totalLenght);
				// Reaching the end marks this as the last chunk, so it is drawn whole and later
				// iterations draw nothing.
				if(finalPosition == totalLenght)
				{
					moreText = false;
				}
				//Iterate throw the conclusions String chars
				int currentPosition = partialConclusionSequence.length();
				// Cuts back to the last space only while text remains; the final chunk is never
				// cut. A chunk with no space is cut to zero length, so that row is empty and the
				// next row starts at the same position.
				while(currentPosition > 0 && partialConclusionSequence.charAt(currentPosition - 1) != ' ' && moreText)
				{
					--currentPosition;
				}
				//Avoid right spaces in received value
				finalPosition = initialPosition + currentPosition;
				//Draw partial conclusions
				if(i == 2 && moreText)
				{
					// The third row gets "..." when more text remains that no row can hold.
					canvas.drawText(this.mConclusions.substring(initialPosition, finalPosition) + "...",
						348.00f,
						24 + (i * 10),
						this.mNormalTextPaint
					);
				}
				else
				{
					canvas.drawText(this.mConclusions.substring(initialPosition, finalPosition),
						348.00f,
						24 + (i * 10),
						this.mNormalTextPaint
					);
				}
				// The next row starts where this one ended, right after the space it kept.
				initialPosition = finalPosition;
			}
		}
		//Draw register channels names
		if(this.mColumns == 2)
		{
			//First column channels
			canvas.drawText("DI", 6.00f, 101, this.mNormalTextPaint);
			// In two columns the labels step 78 units down from DI at 101 to aVf at 491, with V1
			// to V6 at x 421, the start of the second column.
			canvas.drawText("DII", 6.00f, 179, this.mNormalTextPaint);
			canvas.drawText("DIII", 6.00f, 257, this.mNormalTextPaint);
			canvas.drawText("aVr", 6.00f, 335, this.mNormalTextPaint);
			canvas.drawText("aVl", 6.00f, 413, this.mNormalTextPaint);
			canvas.drawText("aVf", 6.00f, 491, this.mNormalTextPaint);
			//Second column channels
			canvas.drawText("V1", 421, 101, this.mNormalTextPaint);
			canvas.drawText("V2", 421, 179, this.mNormalTextPaint);
			canvas.drawText("V3", 421, 257, this.mNormalTextPaint);
			canvas.drawText("V4", 421, 335, this.mNormalTextPaint);
			canvas.drawText("V5", 421, 413, this.mNormalTextPaint);
			canvas.drawText("V6", 421, 491, this.mNormalTextPaint);					
		}
		else
		{
			// In one column all twelve labels share the left margin and step 38 units down from 84
			// to 502.
			canvas.drawText("DI", 6.00f, 84, this.mNormalTextPaint);
			canvas.drawText("DII", 6.00f, 122, this.mNormalTextPaint);
			canvas.drawText("DIII", 6.00f, 160, this.mNormalTextPaint);
			canvas.drawText("aVr", 6.00f, 198, this.mNormalTextPaint);
			canvas.drawText("aVl", 6.00f, 236, this.mNormalTextPaint);
			canvas.drawText("aVf", 6.00f, 274, this.mNormalTextPaint);

			canvas.drawText("V1", 6.00f, 312, this.mNormalTextPaint);
			canvas.drawText("V2", 6.00f, 350, this.mNormalTextPaint);
			canvas.drawText("V3", 6.00f, 388, this.mNormalTextPaint);
			canvas.drawText("V4", 6.00f, 426, this.mNormalTextPaint);
			canvas.drawText("V5", 6.00f, 464, this.mNormalTextPaint);
			canvas.drawText("V6", 6.00f, 502, this.mNormalTextPaint);
		}
		// Underline is turned on only for the title and turned off again, because the bold paint
		// draws the FC label after this method returns.
		this.mBoldTextPaint.setUnderlineText(true);
		//Write conclusions title
		canvas.drawText(this.mCurrentActivity.getString(R.string.pdf_conclusions),
			346.00f,
			14.00f,
			this.mBoldTextPaint
		);
		this.mBoldTextPaint.setUnderlineText(false);
	}
	
	
	/**
	 * Draws the header and frames of one PDFWriter page. Its coordinates have the origin at the
	 * bottom left with y growing upward, as in PDF, so the boxes at y 540 to 590 sit near the top
	 * of the 595-unit page. The content matches the KitKat header, plus the rectangles, the grid
	 * frame at y 68 with height REGISTERS_HEIGHT and the bottom strip frame. setFont changes the
	 * font for the addText calls that follow, so each bold switch is undone right after its text.
	 */
	private void pageConfiguration(PDFWriter report)
	{
		//Add signatures
		report.addRectangle(5, 540, 160, 50);
		// Signature label, line and operator name are placed inside the first box, which spans x 5
		// to 165.
		report.addText(9, 560, 8, this.mCurrentActivity.getString(R.string.pdf_signature));
		report.addLine(40, 555, 150, 555);
		report.addText(45, 543, 9, this.mOperatorName);
		//Add patient data
		report.addRectangle(170, 540, 170, 50);
		// Unlike the KitKat header, each label and its value are written as a single text with a
		// space between them.
		report.addText(173, 579, 10, this.mCurrentActivity.getString(R.string.pdf_patient) + " " + this.mCurrentPatient.getCompleteName());
		Calendar currentEcgCalendar = Calendar.getInstance();
		currentEcgCalendar.setTimeInMillis(this.mCurrentEcgDate);
		// Age at the ECG date, computed with the same rounding as the KitKat header.
		report.addText(173, 568, 10, this.mCurrentActivity.getString(R.string.pdf_age) + " " + this.getDiffYears(this.mCurrentPatient.getBirthDate(), currentEcgCalendar));
		//Add birth date
		Calendar calendar = this.mCurrentPatient.getBirthDate();
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		// Uses the birth calendar's own time zone so the printed day is the stored day.
		dateFormat.setTimeZone(calendar.getTimeZone());
		report.addText(173, 557, 10, this.mCurrentActivity.getString(R.string.pdf_birth_date) + " " + dateFormat.format(calendar.getTime()));
		//Add conclusions
		report.addRectangle(345, 540, 491, 50);
		// Times-Bold is used for the title only; the Roman font set next is the one used for the
		// conclusions text.
		report.setFont("Type1", "Times-Bold", "WinAnsiEncoding");
		report.addText(348, 578, 11, this.mCurrentActivity.getString(R.string.pdf_conclusions));
		report.setFont("Type1", "Times-Roman", "WinAnsiEncoding");
		CharSequence partialConclusionSequence;
		boolean moreText = true;
		int initialPosition = 0;
		int finalPosition;
		//Detect when conclusion is higher than the total
		int totalLenght = this.mConclusions.length();
		// Same first-row rule as the KitKat header: at most 90 characters, cut back to the last
		// space while text remains.
		finalPosition = 90 > totalLenght ? totalLenght : 90;
		partialConclusionSequence = finalPosition < totalLenght ?
			this.mConclusions.subSequence(initialPosition, finalPosition) : this.mConclusions.subSequence(initialPosition, totalLenght);
		if(finalPosition == totalLenght)
		{
			moreText = false;
		}
		if(moreText)
		{
			while(finalPosition > 0)
			{
				if(partialConclusionSequence.charAt(finalPosition - 1) != ' ')
				{
					--finalPosition;
				}
				else
				{
					break;
				}
			}
		}
		// The first row follows the title on the same baseline, with a leading space.
		report.addText(415, 578, 11, " " + this.mConclusions.substring(initialPosition, finalPosition));
		initialPosition = finalPosition;
		//Write for rested lines
		totalLenght = this.mConclusions.length();//The length of all text
		// The following rows go down 11 units each, at y 567, 556 and 545.
		int rowLength = 110;//Space for next 3 rows
		for(int i = 0; i < 3; i++)
		{
			if(moreText)
			{
				//Detect when conclusion is higher than the total
				finalPosition = totalLenght > initialPosition + rowLength ? initialPosition + rowLength : totalLenght;
				partialConclusionSequence = finalPosition < totalLenght ?
					this.mConclusions.subSequence(initialPosition, finalPosition) : this.mConclusions.subSequence(initialPosition, totalLenght);
				if(finalPosition == totalLenght)
				{
					moreText = false;
				}
				//Iterate throw the conclusions String chars
				int currentPosition = partialConclusionSequence.length();
				// The break on the last chunk keeps that chunk whole, matching the moreText
				// condition used in the KitKat loop.
				while(currentPosition > 0 && partialConclusionSequence.charAt(currentPosition - 1) != ' ')
				{
					if(moreText)
					{
						--currentPosition;
					}
					else
					{
						break;
					}
				}
				//Avoid right spaces in received value
				finalPosition = initialPosition + currentPosition;
				//Draw partial conclusions
				if(i == 2 && moreText)
				    	report.addText(348, 567 - (i * 11), 11, this.mConclusions.substring(initialPosition, finalPosition) + "...");
				else
				    	report.addText(348, 567 - (i * 11), 11, this.mConclusions.substring(initialPosition, finalPosition));
				// The next row starts at the character after the kept space.
				initialPosition = finalPosition;
			}
		}
		//Add signals grid
		report.addRectangle(5, 68, 832, 468);
		//Draw register channels names
		report.setFont("Type1", "Times-Bold", "WinAnsiEncoding");
		// Labels use the bold font. In two columns they step 78 units down from 487 to 97, with
		// the second column at x 422; in one column they step 38 units from 507 to 89.
		if(this.mColumns == 2)
		{
			//First column channels
			report.addText(5, 487, 8, "DI");
			report.addText(5, 409, 8, "DII");
			report.addText(5, 331, 8, "DIII");
			report.addText(5, 253, 8, "aVr");
			report.addText(5, 175, 8, "aVl");
			report.addText(5, 97, 8, "aVf");
			//Second column channels
			report.addText(422, 487, 8, "V1");
			report.addText(422, 409, 8, "V2");
			report.addText(422, 331, 8, "V3");
			report.addText(422, 253, 8, "V4");
			report.addText(422, 175, 8, "V5");
			report.addText(422, 97, 8, "V6");
		}
		else
		{
			report.addText(6, 507, 8, "DI");
			report.addText(6, 469, 8, "DII");
			report.addText(6, 431, 8, "DIII");
			report.addText(6, 393, 8, "aVr");
			report.addText(6, 355, 8, "aVl");
			report.addText(6, 317, 8, "aVf");

			report.addText(6, 279, 8, "V1");
			report.addText(6, 241, 8, "V2");
			report.addText(6, 203, 8, "V3");
			report.addText(6, 165, 8, "V4");
			report.addText(6, 127, 8, "V5");
			report.addText(6, 89, 8, "V6");
		}
		// Back to Roman so the text added after this method, such as page numbers, is not bold.
		report.setFont("Type1", "Times-Roman", "WinAnsiEncoding");
		//Add signal register configurations
		report.addRectangle(5, 15, 832, 50);
	}
	
	/**
	 * Whole years from first to last, decremented when last falls before first's month and day.
	 * For example, born 15 March 1980 with an ECG on 10 March 2020 gives 40, then 39 because 15 >
	 * 10; on 15 March itself no decrement happens.
	 */
	private int getDiffYears(Calendar first, Calendar last)
	{
		int diff = last.get(Calendar.YEAR) - first.get(Calendar.YEAR);
		  if(first.get(Calendar.MONTH) > last.get(Calendar.MONTH) || (first.get(Calendar.MONTH) == last.get(Calendar.MONTH) && first.get(Calendar.DATE) > last.get(Calendar.DATE)))
		  {
			  diff--;
		  }
		  return diff;
		}
	
	//Methods
	public boolean ExportPdf(boolean sendViaTelecardio)
	{
		// PrintedPdfDocument and PdfDocument exist from KitKat on, so older versions take the
		// PDFWriter path; both paths return true only after the file is written.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			return this.DrawPdfKitKat(sendViaTelecardio);
		}
		else
		{
			return this.DrawPdfAnyVersion(sendViaTelecardio);
		}
	}
	
	/**
	 * Builds the report with the platform PDF classes. The media size swaps A4's height and width
	 * mils with no margins, giving landscape pages of 842 by 595 points that match the coordinates
	 * used while drawing. With no segments, nothing is written and false is returned.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private boolean DrawPdfKitKat(boolean sendViaTelecardio)
	{
		boolean returnValue = false;
    	//Create print attributes
    	PrintAttributes attributes = new PrintAttributes.
    		Builder().
    		setMediaSize(new PrintAttributes.MediaSize("A4_ROTATED", "android", PrintAttributes.MediaSize.ISO_A4.getHeightMils(), PrintAttributes.MediaSize.ISO_A4.getWidthMils())).
    		setMinMargins(PrintAttributes.Margins.NO_MARGINS).
    		build();
    	//Create printed pdf document
    	PrintedPdfDocument printedPdfDocument = new PrintedPdfDocument(
    		this.mCurrentActivity,
    		attributes
    	);
		//Load segments
		Cursor segmentCursor = this.mCurrentActivity.getApplicationContext().getContentResolver().query(
			DataProvider.SegmentsColumns.CONTENT_URI,
			new String[]{ "_id" },
			"ecg_id = ?",
			new String[]{ String.valueOf(this.mEcgId) },
			null
		);
		//Iterate throw
		segmentCursor.moveToFirst();
		// The cursor is positioned on the first row before its count is read, so the loop below
		// can read ids in order.
		int segmentsQuantity = segmentCursor.getCount();
		//Verify if exists some measurement
		if(segmentsQuantity > 0)
		{
			// Normally every segment is drawn in query order, each taking as many pages as its
			// packets need; with sendViaTelecardio only the last segment row is drawn.
			if(!sendViaTelecardio)
			{
				// Page numbers continue across segments, because each page is started with the
				// current page count.
				for(int i = 0; i < segmentsQuantity; i++)
				{
					//Create one measurement object
					SegmentObject currentSegment = new SegmentObject(
						this.mCurrentActivity.getApplicationContext(),
						segmentCursor.getLong(segmentCursor.getColumnIndex("_id"))
					);
					//Load segment
					currentSegment.load();
					//Draw register
					this.DrawRegisterKitKat(printedPdfDocument, currentSegment, sendViaTelecardio);
					//Increment index
					segmentCursor.moveToNext();
				}
			}
			else
			{
				// Only the last row's segment is loaded and drawn in this mode.
				segmentCursor.moveToLast();
				//create one measurement object
				SegmentObject currentSegment = new SegmentObject(
						mCurrentActivity.getApplicationContext(),
						segmentCursor.getLong(segmentCursor.getColumnIndex("_id"))
				);
				// The segment must be loaded before DrawRegisterKitKat reads its packets, filter
				// settings and QRS parameters.
				currentSegment.load();
				//Draw register
				this.DrawRegisterKitKat(printedPdfDocument, currentSegment, sendViaTelecardio);
			}
			// returnValue turns true only once the file is written and closed; a failed write is
			// logged and returns false.
			File f = new File(this.mFileDestination);
			try
			{
				// The stream is closed before returnValue is set, so true also means the close
				// succeeded.
				FileOutputStream fos = new FileOutputStream(f);
				printedPdfDocument.writeTo(fos);
				fos.close();
				returnValue = true;
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// The document is closed after the write attempt whether or not it succeeded; writeTo
			// must come first because it needs an open document.
			printedPdfDocument.close();
		}
		// The segment cursor is closed on both the empty and the non-empty path.
		segmentCursor.close();
		return(returnValue);
	}
	
	/**
	 * Builds the report with PDFWriter on a page of 842 by 595 units, landscape A4 in points.
	 * DrawRegister adds pages within a segment, and the loop adds one more between segments. The
	 * page-count footer is added only after every segment is drawn, because the total must be
	 * known.
	 */
	private boolean DrawPdfAnyVersion(boolean sendViaTelecardio)
	{
		// Stays false when there are no segments or when creating or writing the file throws.
		boolean returnValue = false;
    	//Create printed pdf document
    	PDFWriter newPdf = new PDFWriter(842, 595);
		//Load segments
		Cursor segmentsCursor = this.mCurrentActivity.getApplicationContext().getContentResolver().query(
			DataProvider.SegmentsColumns.CONTENT_URI,
			new String[]{ "_id" },
			"ecg_id = ?",
			new String[]{ String.valueOf(this.mEcgId) },
			null
		);
		//Iterate throw
		segmentsCursor.moveToFirst();
		// The cursor is moved to the first row before the loop reads each segment id and advances
		// with moveToNext.
		int segmentsQuantity = segmentsCursor.getCount();
		//Verify if exists some measurement
		if(segmentsQuantity > 0)
		{
			//Iterate one measurement object of each register
			for (int i = 0; i < segmentsQuantity; i++)
			{
				//create one measurement object
				SegmentObject currentSegment = new SegmentObject(
					mCurrentActivity.getApplicationContext(),
					segmentsCursor.getLong(segmentsCursor.getColumnIndex("_id"))
				);
				//Load segment
				currentSegment.load();
				//Draw register
				this.DrawRegister(newPdf, currentSegment);
	        	//Verify more than one register
	        	if(i + 1 < segmentsQuantity)
	        		newPdf.newPage();
				//Increment index
				segmentsCursor.moveToNext();
			}
			//Process all pages
			int totalPages = newPdf.getPageCount();
			// Page indices in setCurrentPage are zero-based, hence currentPage - 1. With three
			// pages, the first gets the page label, 1, the of label, and 3 at x 750, y 5, in the
			// bottom right corner.
			for(int currentPage = 1; currentPage <= totalPages; currentPage++)
			{
				newPdf.setCurrentPage(currentPage - 1);
				newPdf.addText(750, 5, 9, this.mCurrentActivity.getString(R.string.pdf_page) + " " + currentPage + " " + this.mCurrentActivity.getString(R.string.pdf_page_of) + " " + totalPages);
			}
			//Save pdf
	    	File newFile = new File(this.mFileDestination);
	    	try
	    	{
				// Creates the file first if it does not exist; an IOException here skips the
				// write, and false is returned.
				newFile.createNewFile();
	    		try
	    		{
	    		    // Opening the stream truncates an existing file, so an earlier report at the
	    		    // same path is replaced.
	    		    FileOutputStream pdfFile = new FileOutputStream(newFile);
		    		newPdf.writeContent(pdfFile, "ISO-8859-1");
		    		pdfFile.close();
		    		returnValue = true;
		    	}
	    		catch(FileNotFoundException e)
	    		{}
	    	}
	    	catch(IOException io)
	    	{
			}
	    	segmentsCursor.close();
		}
		return(returnValue);
	}
	
	/**
	 * Draws one segment on as many KitKat pages as its packets need. Each page gets the box
	 * frames, the pulse and channel graphs inside a saved and translated canvas, the bottom strip
	 * with its marker, then the header, FC, scale label, footers and page number in page
	 * coordinates. packetsDrawGraph advances by the width the main graph reports, so the loop ends
	 * only when that width is positive. With sendViaTelecardio, both offsets start near the end of
	 * the signal instead of at 0.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void DrawRegisterKitKat(PrintedPdfDocument printedPdfDocument, SegmentObject currentSegment, boolean sendViaTelecardio)
	{
		//Get maximum width to draw a row
		int pixelsPulseDraw = (int)(15 * this.mRegistersZoom) + 1;
		// For example, a zoom of 1 gives a pulse of 16 pixels, offset 0, 814 pixels for one column
		// and 399 per column for two. A zoom of 0.5 gives 8 pixels plus an offset of 7, so pulse
		// and offset together still span 15.
		int pulseOffset = 0;
		if(pixelsPulseDraw < 15)
		{
			pulseOffset = 15 - pixelsPulseDraw;
		}
		int pixelsSignalDrawOneColumn = 830 - pixelsPulseDraw - pulseOffset;
		int pixelsSignalDrawTwoColumns = 415 - pixelsPulseDraw - pulseOffset;
		//Create filters from settings
		FiltersCascadeType1 fct = FiltersCascadeType1.getFiltersCascadeFromSettings(currentSegment.getFilterSettings(), currentSegment.getSamplingFrequency());
		//Convert samples
		//Get packets completely converted
		ECGPacket[] packets = this.packetsConverter(currentSegment.getPackets());
		//Create offline ecg data handler
		ECGDataHandler ecgDataHandler = new ECGDataHandler(currentSegment.getPackets().length);
		// The packets are appended before the filter cascade is set, and the group is requested
		// only after both, so the handler holds both when getLastSegment runs.
		ecgDataHandler.appendForOffline(packets);
		ecgDataHandler.setFilterCascade(fct);
		//Get last segment
		ECGPacketGroup ecgPacketGroup = ecgDataHandler.getLastSegment(true);
		//Calculate QRS's points
		QRSInfo[] qrsInfo = ECGDataHandler.getOfflineQrsPositions(
			packets,
			ECGPacket.getChannelConstantFromNumber(currentSegment.getQrsChannel()),
			currentSegment.getThreshold(),
			currentSegment.getSamplingFrequency()
		);
		//Convert QRSs values into a sparse array
		SparseArray<QRSInfo> sparseArray = new SparseArray<QRSInfo>();
		// QRS positions are found on the converted packets; with a null result the sparse array
		// stays empty and the heart rate below is 0.
		if(qrsInfo != null)
		{
			for(QRSInfo qrs : qrsInfo)
			{
				// Keyed by sample position; appending a position already present replaces that
				// entry, so each position keeps one QRS.
				sparseArray.append(qrs.Position, qrs);
			}
		}
		//Append QRS's list
		ecgPacketGroup.setQrsInfo(sparseArray);
		//Create pulses vector
		ECGPacket[] ecgPacketsPulse = new ECGPacket[100];
		// Twelve values per packet, one per channel array entry. The pulse is 25 zero packets, 50
		// one packets, then 25 zero packets: a rectangular step 100 packets long.
		float[] packetZero = new float[]{ 0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f };
		float[] packetOne = new float[]{ 1.00f, 1.00f, 1.00f, 1.00f, 1.00f, 1.00f, 1.00f, 1.00f, 1.00f, 1.00f, 1.00f, 1.00f };
		for(int i = 0; i < 25; i++)
		{
			ecgPacketsPulse[i] = new ECGPacket(packetZero, null);
			ecgPacketsPulse[i + 25] = new ECGPacket(packetOne, null);
			ecgPacketsPulse[i + 50] = new ECGPacket(packetOne, null);
			ecgPacketsPulse[i + 75] = new ECGPacket(packetZero, null);
		}
		//Create an ECGPacketGroup for pulses
		ECGPacketGroup ecgPacketGroupPulse = new ECGPacketGroup(ecgPacketsPulse);
		//Calculate HR of the register
		int qrsAverage = 0;
		// Integer mean of the detected heart rates. For example, 70, 72 and 75 sum to 217 and give
		// 72.
		if(sparseArray != null && sparseArray.size() > 0)
		{
			for(int index = 0; index < sparseArray.size(); index++)
			{
				qrsAverage += sparseArray.valueAt(index).HR;
			}
			qrsAverage /= sparseArray.size();
		}
		//Get fixed channel from DB
		Cursor filtersCursor = this.mCurrentActivity.getApplicationContext().getContentResolver().query(
			DataProvider.FiltersColumns.CONTENT_URI,
			new String[]{ "lp_value", "hp_value", "iir50", "iir60", "fixed_channel" },
			"segment_id = ?",
			new String[]{ String.valueOf(currentSegment.getId()) },
			null
		);
		// A filters row for the segment must exist, because fixed_channel is read from the first
		// row without a check; the channel is only printed in the footer.
		filtersCursor.moveToFirst();
		//Create date formatter
		SimpleDateFormat dateFormatDMYHMS = new SimpleDateFormat("dd MMMM yyyy hh:mm:ss a");
		// The long format uses a 12-hour clock with an AM/PM marker for the strip footer; the
		// short one is used for the patient footer.
		SimpleDateFormat dateFormatDMY = new SimpleDateFormat("dd/MM/yyyy");
		int fixedChannel = filtersCursor.getInt(filtersCursor.getColumnIndex("fixed_channel"));
		// Epoch milliseconds of the segment; DateFormat.format accepts the boxed long as a Number.
		long date = currentSegment.getRegDate().getTime();
		int totalLength = packets.length;
		int packetsDrawGraph;
		int packetsDrawFixedGraph;
		//Process for send via telecardio
		if(sendViaTelecardio && totalLength - 10840 > 0)
		{
			// For example, with sendViaTelecardio and 20000 packets, the strip starts at packet
			// 9160 and the main graph at 14580; when the difference is not positive, the start is
			// 0.
			packetsDrawFixedGraph = totalLength - 10840;
		}
		else
		{
			packetsDrawFixedGraph = 0;
		}
		if(sendViaTelecardio && totalLength - 5420 > 0)
		{
			packetsDrawGraph = totalLength - 5420;
		}
		else
		{
			packetsDrawGraph = 0;
		}
		//Convert values to draw fixed graph fragment
		boolean lastGraphFragment = false;
		// State for moving the strip marker once the strip can no longer advance; it persists
		// across the pages of this segment only.
		boolean lastMovmentGraph = false;
		int fragmentPosition = 0;
		//Draw one by one
		int height = 470;
		// Matches the bottom box, which spans y 533 to 583.
		int fixedGraphHeight = 50;
		// One iteration fills one page; the page is finished at the end of the iteration before
		// the next one starts.
		while(packetsDrawGraph < totalLength)
		{
			//Create one page to the PDF report
			PdfDocument.Page page = printedPdfDocument.startPage(
				printedPdfDocument.getPages().size()
			);
			//Get page canvas to draw on it
			Canvas canvas = page.getCanvas();
			//Draw rectangles
			Paint paint = new Paint();
			// Stroke style with a thin width frames the boxes; this paint is created anew for each
			// page.
			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(0.5f);
			paint.setStyle(Paint.Style.STROKE);
			
			// The header boxes span y 5 to 50, the grid 55 to 528 and the strip 533 to 583; the
			// strip's drawing below is offset to match.
			canvas.drawRect(5.00f, 5.00f, 165, 50.00f, paint);
			canvas.drawRect(170.00f, 5.00f, 340, 50.00f, paint);
			canvas.drawRect(345.00f, 5.00f, 836, 50.00f, paint);
			canvas.drawRect(5.00f, 55, 836, 528.00f, paint);
			canvas.drawRect(5.00f, 533, 836, 583.00f, paint);
			//Draw signal
			ECGCanvas ecgCanvasGraph;
			// In one column, a single pulse canvas and one canvas with all twelve channels share
			// the grid width.
			if(this.mColumns == 1)
			{
				// The saved count lets restoreToCount undo both translations and the clip, so
				// later drawing is back in page coordinates.
				int savedState = canvas.save();
				// Moves the origin to the grid's top left, plus the pulse offset at low zoom.
				canvas.translate(5 + pulseOffset, 55);
				//Draw pulse
				ECGCanvas ecgCanvasGraph1 = new ECGCanvas(
					this.mCurrentActivity.getApplicationContext(),
					new ECGPacket.Channels[]{
						ECGPacket.Channels.V1,
						ECGPacket.Channels.V2,
						ECGPacket.Channels.V3,
						ECGPacket.Channels.V4,
						ECGPacket.Channels.V5,
						ECGPacket.Channels.V6,
						ECGPacket.Channels.V1,
						ECGPacket.Channels.V2,
						ECGPacket.Channels.V3,
						ECGPacket.Channels.V4,
						ECGPacket.Channels.V5,
						ECGPacket.Channels.V6
					},
					1,
					height,
					pixelsPulseDraw,
					0,
					false,
					true
				);
				// The pulse is drawn first at the new origin, before the canvas is shifted past
				// it.
				ecgCanvasGraph1.clear();
				ecgCanvasGraph1.setGraphCanvas(canvas, pixelsPulseDraw, height, false);
				ecgCanvasGraph1.setScale(this.mRegistersZoom);			
				ecgCanvasGraph1.drawPulse(ecgPacketGroupPulse);
				// Shifts past the pulse and clips to the signal width, so the background and trace
				// cannot spill into the next area.
				canvas.translate(pixelsPulseDraw, 0);
				canvas.clipRect(0, 0, pixelsSignalDrawOneColumn, height);
				ecgCanvasGraph1.drawBackground(canvas, pixelsSignalDrawOneColumn, height);
				//Draw signals
				ecgCanvasGraph = new ECGCanvas(
					mCurrentActivity.getApplicationContext(),
					new ECGPacket.Channels[]{
						ECGPacket.Channels.DI,
						ECGPacket.Channels.DII,
						ECGPacket.Channels.DIII,
						ECGPacket.Channels.aVR,
						ECGPacket.Channels.aVL,
						ECGPacket.Channels.aVF,
						ECGPacket.Channels.V1,
						ECGPacket.Channels.V2,
						ECGPacket.Channels.V3,
						ECGPacket.Channels.V4,
						ECGPacket.Channels.V5,
						ECGPacket.Channels.V6
					},
					this.mColumns,
					height,
					pixelsSignalDrawOneColumn,
					0,
					false,
					true
				);
				// Drawing starts at packetsDrawGraph, the running offset that each page advances.
				ecgCanvasGraph.setScale(this.mRegistersZoom);
				ecgCanvasGraph.setGraphCanvas(canvas, pixelsSignalDrawOneColumn, height, false);
				ecgCanvasGraph.showMetadata(ECGCanvas.META_QRS_INFO);
				ecgCanvasGraph.drawSignal(ecgPacketGroup, packetsDrawGraph);
				canvas.restoreToCount(savedState);				
			}
			else
			{
				// In two columns, the limb channels and the V channels each get their own pulse
				// and signal canvas, side by side.
				int savedState = canvas.save();
				canvas.translate(5 + pulseOffset, 55);
				//Draw pulse
				ECGCanvas ecgCanvasGraph1 = new ECGCanvas(
					this.mCurrentActivity.getApplicationContext(),
					new ECGPacket.Channels[]{
						ECGPacket.Channels.V1,
						ECGPacket.Channels.V2,
						ECGPacket.Channels.V3,
						ECGPacket.Channels.V4,
						ECGPacket.Channels.V5,
						ECGPacket.Channels.V6
					},
					1,
					height,
					pixelsPulseDraw,
					0,
					false,
					true
				);
				ecgCanvasGraph1.clear();
				ecgCanvasGraph1.setGraphCanvas(canvas, pixelsPulseDraw, height, false);
				ecgCanvasGraph1.setScale(this.mRegistersZoom);			
				ecgCanvasGraph1.drawPulse(ecgPacketGroupPulse);
				canvas.translate(pixelsPulseDraw, 0);
				canvas.clipRect(0, 0, pixelsSignalDrawTwoColumns, height);
				ecgCanvasGraph1.drawBackground(canvas, pixelsSignalDrawOneColumn, height);
				//Draw signals
				ECGCanvas ecgCanvasGraph2 = new ECGCanvas(
					this.mCurrentActivity.getApplicationContext(),
					new ECGPacket.Channels[]{
						ECGPacket.Channels.DI,
						ECGPacket.Channels.DII,
						ECGPacket.Channels.DIII,
						ECGPacket.Channels.aVR,
						ECGPacket.Channels.aVL,
						ECGPacket.Channels.aVF
					},
					1,
					height,
					pixelsSignalDrawTwoColumns,
					0,
					false,
					true
				);
				ecgCanvasGraph2.setScale(this.mRegistersZoom);
				ecgCanvasGraph2.setGraphCanvas(canvas, pixelsSignalDrawTwoColumns, height, false);
				ecgCanvasGraph2.showMetadata(ECGCanvas.META_QRS_INFO);
				ecgCanvasGraph2.drawSignal(ecgPacketGroup, packetsDrawGraph);
				// Restores before re-saving, so the second column's translation starts again from
				// page coordinates and not on top of the first's.
				canvas.restoreToCount(savedState);
				savedState = canvas.save();
				// For example, a zoom of 1 gives 5 + 0 + 399 + 0 + 16 = 420, next to the V1 label
				// at x 421.
				canvas.translate(5 + pulseOffset + pixelsSignalDrawTwoColumns + pulseOffset + pixelsPulseDraw, 55);
				//Draw pulse two
				ECGCanvas ecgCanvasGraph3 = new ECGCanvas(
					this.mCurrentActivity.getApplicationContext(),
					new ECGPacket.Channels[]{
						ECGPacket.Channels.V1,
						ECGPacket.Channels.V2,
						ECGPacket.Channels.V3,
						ECGPacket.Channels.V4,
						ECGPacket.Channels.V5,
						ECGPacket.Channels.V6
					},
					1,
					height,
					pixelsPulseDraw,
					0,
					false,
					true
				);
				// Same pulse steps as the first column, so both columns start with an identical
				// pulse.
				ecgCanvasGraph3.setGraphCanvas(canvas, pixelsPulseDraw, height, false);
				ecgCanvasGraph3.setScale(this.mRegistersZoom);			
				ecgCanvasGraph3.drawPulse(ecgPacketGroupPulse);
				canvas.translate(pixelsPulseDraw, 0);
				canvas.clipRect(0, 0, pixelsSignalDrawTwoColumns, height);
				ecgCanvasGraph3.drawBackground(canvas, pixelsSignalDrawOneColumn, height);
				//Draw signal
				ecgCanvasGraph = new ECGCanvas(
					this.mCurrentActivity.getApplicationContext(),
					new ECGPacket.Channels[]{
						ECGPacket.Channels.V1,
						ECGPacket.Channels.V2,
						ECGPacket.Channels.V3,
						ECGPacket.Channels.V4,
						ECGPacket.Channels.V5,
						ECGPacket.Channels.V6
					},
					1,
					height,
					pixelsSignalDrawTwoColumns,
					0,
					false,
					true
				);
				// Both columns start at the same packetsDrawGraph, so the limb and V channels on a
				// page cover the same packets.
				ecgCanvasGraph.setScale(this.mRegistersZoom);
				ecgCanvasGraph.setGraphCanvas(canvas, pixelsSignalDrawOneColumn, height, false);
				ecgCanvasGraph.showMetadata(ECGCanvas.META_QRS_INFO);
				ecgCanvasGraph.drawSignal(ecgPacketGroup, packetsDrawGraph);
				canvas.restoreToCount(savedState);
			}
			// packetsDraw later advances the strip window, and registerPacketsDraw advances the
			// page offset; both are read from the last signal canvas.
			int packetsDraw = ecgCanvasGraph.getWidthInPackets(true);
			int registerPacketsDraw = ecgCanvasGraph.getWidthInPackets(false);
			//Draw fixed graph in its column
			int savedState = canvas.save();
			canvas.translate(5, 533);
			canvas.clipRect(0, 0, 832, fixedGraphHeight);
			ECGCanvas ecgCanvasFixedGraph = new ECGCanvas (
				this.mCurrentActivity.getApplicationContext(),
				new ECGPacket.Channels[]{ ECGPacket.Channels.DI },
				1,
				fixedGraphHeight,
				832,
				0,
				false,
				true
			);
			// The strip shows channel DI at its own zoom, starting at packetsDrawFixedGraph.
			ecgCanvasFixedGraph.setScale(this.mFixedRegisterZoom);
			ecgCanvasFixedGraph.setGraphCanvas(canvas, 832, fixedGraphHeight, false);
			ecgCanvasFixedGraph.drawSignal(ecgPacketGroup, packetsDrawFixedGraph);
			// For example, a strip zoom of 0.25 with a graph zoom of 1 gives 0.25; a strip zoom
			// above the graph zoom is capped at 1.
			float ratio = Math.min(this.mFixedRegisterZoom / this.mRegistersZoom, 1.00f);
			int rectangleWidth;
			// The marker width is the signal width scaled by the ratio: 814 times 0.25 gives 203
			// in one column.
			if(this.mColumns == 1)
			{
				rectangleWidth = (int)(pixelsSignalDrawOneColumn * ratio);
			}
			else
			{
				rectangleWidth = (int)(pixelsSignalDrawTwoColumns * ratio);
			}
			// Packets the strip can show from its current start, used to tell whether the window
			// has reached the end of the signal.
			int fixedPacketsDrawNow = ecgCanvasFixedGraph.getWidthInPackets(true);
			if(!sendViaTelecardio)
			{
				//Check if whole signal will fit in the next draw, or partial
				if(packetsDrawFixedGraph + fixedPacketsDrawNow < totalLength)
				{
					// While data lies beyond the strip window, the strip start moves by the
					// packets the main graph showed, and the marker stays at the left edge.
					packetsDrawFixedGraph += packetsDraw;
					// The marker sits inside the translated strip area, from x 5 to rectangleWidth
					// and y 16 to 50.
					canvas.drawRect(5.00f, 16, rectangleWidth, 50.00f, paint);
				}
				else
				{
					// This branch is reached only when the strip window covers the end, so
					// lastGraphFragment turns true. The first such page sets lastMovmentGraph and
					// marks slot 0; each later page then moves the marker one slot right.
					if(packetsDrawFixedGraph + fixedPacketsDrawNow >= totalLength)
					{
						lastGraphFragment = true;
					}
					if(lastMovmentGraph)
					{
						fragmentPosition++;
					}
					if(!lastGraphFragment)
					{
						packetsDrawFixedGraph += (fixedPacketsDrawNow * ratio) / this.mColumns;
					}
					else
					{
						lastMovmentGraph = true;
					}
					//Draw fragmentation rectangle
					Rect rect = new Rect();
					// For example, a width of 203 at fragmentPosition 2 spans 406 to 609.
					rect.left = rectangleWidth * fragmentPosition;
					rect.right = rectangleWidth * fragmentPosition + rectangleWidth;
					rect.top = 1;
					rect.bottom = 49;
					// Turning the color gray affects only this page, because the paint is
					// recreated on the next iteration.
					paint.setColor(Color.GRAY);
					canvas.drawRect(rect, paint);
					lastGraphFragment = true;
				}
			}
			else
			{
				// With sendViaTelecardio the strip does not advance; only one marker is placed for
				// the page.
				Rect rect = new Rect();
				// A positive strip start means more than 10840 packets, and the marker takes the
				// second slot, from rectangleWidth to twice that.
				if(packetsDrawFixedGraph > 0)
				{
					rect.left = rectangleWidth;
					rect.right = rectangleWidth * 2;
				}
				else
				{
					float signalDrawPercentage = totalLength / 10840.00f;
					// For example, 8130 packets gives 0.75, and (0.75 - 0.5) * 814 = 203.5,
					// truncated to 203 as the marker's left edge.
					int offset = (int)((signalDrawPercentage - 0.5) * pixelsSignalDrawOneColumn);
					rect.left = offset;
					rect.right = offset + rectangleWidth;					
				}
				rect.top = 1;
				rect.bottom = 49;
				paint.setColor(Color.GRAY);
				canvas.drawRect(rect, paint);
			}
			// Restored before the header, so pageConfigurationKitKat and the texts below use page
			// coordinates.
			canvas.restoreToCount(savedState);
			//Draw Texts
			this.pageConfigurationKitKat(canvas);
			//Draw FC
			canvas.drawText(
				this.mCurrentActivity.getString(R.string.pdf_FC),
				171,
				44,
				this.mBoldTextPaint
			);
			// The mean heart rate follows the bold FC label that the header paint draws just
			// before.
			canvas.drawText(
				qrsAverage + " LPM",
				187,
				44,
				this.mNormalTextPaint
			);
			//Draw ecg metadata
			canvas.drawText(
				(ZOOM_Y * this.mRegistersZoom) + "mm/mV" + " - " + (ZOOM_X * this.mRegistersZoom) + "mm/sec",
				700,
				525,
				this.mNormalTextPaint
			);
			//Write lower footer
			canvas.drawText(
				this.mCurrentActivity.getString(R.string.pdf_channel) + " " +
				ECGPacket.getChannelConstantFromNumber(fixedChannel) + " - " +
				dateFormatDMYHMS.format(date) + " - " +
				this.mCurrentActivity.getString(R.string.pdf_filters) + " " +
				currentSegment.getFilterSettings().toString(),
				6,
				582,
				this.mNormalTextPaint
			);
			// The patient footer sits at y 591, under the strip footer at 582. The page number
			// below adds 1 to the zero-based page number passed to startPage. The offset then
			// advances by registerPacketsDraw and the page is finished.
			canvas.drawText(
				this.mCurrentActivity.getString(R.string.pdf_footer_left) + " - " +
				this.mCurrentPatient.getCompleteName() + " - " +
				dateFormatDMY.format(date),
				5,
				591,
				this.mNormalTextPaint
			);
			//Add page numbers to lower right
			canvas.drawText(
				this.mCurrentActivity.getString(R.string.pdf_page) + " " + (page.getInfo().getPageNumber() + 1),
				760,
				591,
				this.mNormalTextPaint
			);
			//Increment draw counters
			packetsDrawGraph += registerPacketsDraw;
			//Register print view page
			printedPdfDocument.finishPage(page);
		}
		//Close filters cursor
		filtersCursor.close();
	}
	
	/**
	 * Draws one segment on as many PDFWriter pages as its packets need, always adding to the
	 * newest page. Each graph is rendered by an ECGCanvas into a bitmap and placed with addImage
	 * in bottom-left coordinates: the grid images at y 68, the strip at y 16. pageConfiguration
	 * then adds the frames and header, and a new page is added only while packets remain. The
	 * packet count comes from an unfiltered conversion; the drawn group holds a second conversion
	 * passed through the filter cascade.
	 */
	private void DrawRegister(PDFWriter report, SegmentObject currentSegment)
	{
		//Get maximum width to draw a row
		int pixelsPulseDraw = (int)(15 * this.mRegistersZoom);
		// There is no +1 here. A zoom of 1 gives a pulse of 15, offset 0, 817 for one column and
		// 401 per column; a zoom of 0.5 gives 7 plus an offset of 8.
		int pulseOffset = 0;
		if(pixelsPulseDraw < 15)
		{
			pulseOffset = 15 - pixelsPulseDraw;
		}
		int pixelsSignalDrawOneColumn = 832 - pixelsPulseDraw - pulseOffset;
		int pixelsSignalDrawTwoColumns = 416 - pixelsPulseDraw - pulseOffset;
		//Create filters from settings
		FiltersCascadeType1 fct = FiltersCascadeType1.getFiltersCascadeFromSettings(currentSegment.getFilterSettings(), currentSegment.getSamplingFrequency());
		//Convert samples
		//Get packets completely converted
		ECGPacket[] packets = this.packetsConverter(currentSegment.getPackets());
		//Apply filters to packets
		ECGPacketGroup ecgPacketGroup = new ECGPacketGroup(fct.applyFilters(this.packetsConverter(currentSegment.getPackets())));
		//Calculate QRS's points
		QRSInfo[] qrsInfo = ECGDataHandler.getOfflineQrsPositions(
			packets,
			ECGPacket.getChannelConstantFromNumber(currentSegment.getQrsChannel()),
			currentSegment.getThreshold(),
			currentSegment.getSamplingFrequency()
		);
		//Convert QRSs values into a sparse array
		SparseArray<QRSInfo> sparseArray = new SparseArray<QRSInfo>();
		// QRS positions come from the unfiltered packets, while the drawn group holds a separately
		// filtered copy. When no QRS positions are found, no QRS marks are drawn.
		if(qrsInfo != null)
		{
			for(QRSInfo qrs : qrsInfo)
			{
				// Keyed by sample position; a repeated position replaces the earlier entry.
				sparseArray.append(qrs.Position, qrs);
			}
		}
		//Append QRS's list
		ecgPacketGroup.setQrsInfo(sparseArray);
		//Create pulses vector
		ECGPacket[] ecgPacketsPulse = new ECGPacket[100];
		// Same 100-packet rectangular step as in the KitKat path: 25 zero packets, 50 one packets,
		// 25 zero packets.
		float[] packetZero = new float[]{ 0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f };
		float[] packetOne = new float[]{ 1.00f, 1.00f, 1.00f, 1.00f, 1.00f, 1.00f, 1.00f, 1.00f, 1.00f, 1.00f, 1.00f, 1.00f };
		for(int i = 0; i < 25; i++)
		{
			ecgPacketsPulse[i] = new ECGPacket(packetZero, null);
			ecgPacketsPulse[i + 25] = new ECGPacket(packetOne, null);
			ecgPacketsPulse[i + 50] = new ECGPacket(packetOne, null);
			ecgPacketsPulse[i + 75] = new ECGPacket(packetZero, null);
		}
		//Create an ECGPacketGroup for pulses
		ECGPacketGroup ecgPacketGroupPulse = new ECGPacketGroup(ecgPacketsPulse);
		//Calculate HR of the register
		int qrsAverage = 0;
		// Integer mean of the QRS heart rates, or 0 when none were found.
		if(sparseArray != null && sparseArray.size() > 0)
		{
			for(int index = 0; index < sparseArray.size(); index++)
			{
				qrsAverage += sparseArray.valueAt(index).HR;
			}
			qrsAverage /= sparseArray.size();
		}
		//Get fixed channel from DB
		Cursor filtersCursor = this.mCurrentActivity.getApplicationContext().getContentResolver().query(
			DataProvider.FiltersColumns.CONTENT_URI,
			new String[]{ "lp_value", "hp_value", "iir50", "iir60", "fixed_channel" },
			"segment_id = ?",
			new String[]{ String.valueOf(currentSegment.getId()) },
			null
		);
		// A filters row for the segment must exist; only fixed_channel is read, for the footer.
		filtersCursor.moveToFirst();
		//Create date formatter
		SimpleDateFormat dateFormatDMYHMS = new SimpleDateFormat("dd MMMM yyyy hh:mm:ss a");
		SimpleDateFormat dateFormatDMY = new SimpleDateFormat("dd/MM/yyyy");
		int fixedChannel = filtersCursor.getInt(filtersCursor.getColumnIndex("fixed_channel"));
		long date = currentSegment.getRegDate().getTime();
		// Both offsets start at 0; this path has no sendViaTelecardio mode.
		int packetsDrawGraph = 0;
		int packetsDrawFixedGraph = 0;
		int totalLength = packets.length;
		//Convert values to draw fixed graph fragment
		boolean lastGraphFragment = false;
		// Marker state carried across this segment's pages, as in the KitKat path.
		boolean lastMovmentGraph = false;
		int fragmentPosition = 0;
		//Draw one by one
		int height = REGISTERS_HEIGHT;
		// Each iteration fills the last page, then adds a new page only if packets remain, so no
		// blank page is left after the segment.
		while(packetsDrawGraph < totalLength)
		{
			//Move to last page
			report.setCurrentPage(report.getPageCount() - 1);
			//Draw signal
			ECGCanvas ecgCanvasGraph;
			// Images are placed at the grid's bottom edge, y 68, with the pulse offset applied to
			// the left margin.
			if(this.mColumns == 1)
			{
				//Draw pulse
				ECGCanvas ecgCanvasGraph1 = new ECGCanvas(
					this.mCurrentActivity.getApplicationContext(),
					new ECGPacket.Channels[]{
						ECGPacket.Channels.V1,
						ECGPacket.Channels.V2,
						ECGPacket.Channels.V3,
						ECGPacket.Channels.V4,
						ECGPacket.Channels.V5,
						ECGPacket.Channels.V6,
						ECGPacket.Channels.V1,
						ECGPacket.Channels.V2,
						ECGPacket.Channels.V3,
						ECGPacket.Channels.V4,
						ECGPacket.Channels.V5,
						ECGPacket.Channels.V6
					},
					1,
					height,
					pixelsPulseDraw,
					0,
					false,
					true
				);
				ecgCanvasGraph1.clear();
				ecgCanvasGraph1.setScale(this.mRegistersZoom);
				// The pulse group always starts at offset 0, so every page shows the same pulse.
				ecgCanvasGraph1.appendDataFromPackets(ecgPacketGroupPulse, 0);
				report.addImage(5 + pulseOffset, 68, pixelsPulseDraw, height, ecgCanvasGraph1.getGraphBitmap());
				//Draw signals
				ecgCanvasGraph = new ECGCanvas(
					this.mCurrentActivity.getApplicationContext(),
					new ECGPacket.Channels[]{
						ECGPacket.Channels.DI,
						ECGPacket.Channels.DII,
						ECGPacket.Channels.DIII,
						ECGPacket.Channels.aVR,
						ECGPacket.Channels.aVL,
						ECGPacket.Channels.aVF,
						ECGPacket.Channels.V1,
						ECGPacket.Channels.V2,
						ECGPacket.Channels.V3,
						ECGPacket.Channels.V4,
						ECGPacket.Channels.V5,
						ECGPacket.Channels.V6
					},
					this.mColumns,
					height,
					pixelsSignalDrawOneColumn,
					0,
					true,
					true
				);
				ecgCanvasGraph.clear();
				ecgCanvasGraph.setScale(this.mRegistersZoom);
				ecgCanvasGraph.showMetadata(ECGCanvas.META_QRS_INFO);
				// The trace starts at the running offset packetsDrawGraph, and the image is placed
				// right after the pulse.
				ecgCanvasGraph.appendDataFromPackets(ecgPacketGroup, packetsDrawGraph);
				report.addImage(pixelsPulseDraw + 5 + pulseOffset, 68, pixelsSignalDrawOneColumn, height, ecgCanvasGraph.getGraphBitmap());
			}
			else
			{
				//Draw pulse
				ECGCanvas ecgCanvasGraph1 = new ECGCanvas(
					this.mCurrentActivity.getApplicationContext(),
					new ECGPacket.Channels[]{
						ECGPacket.Channels.V1,
						ECGPacket.Channels.V2,
						ECGPacket.Channels.V3,
						ECGPacket.Channels.V4,
						ECGPacket.Channels.V5,
						ECGPacket.Channels.V6
					},
					1,
					height,
					pixelsPulseDraw,
					0,
					false,
					true
				);
				ecgCanvasGraph1.clear();
				ecgCanvasGraph1.setScale(this.mRegistersZoom);
				// The first column's pulse sits at the left grid edge.
				ecgCanvasGraph1.appendDataFromPackets(ecgPacketGroupPulse, 0);
				report.addImage(5 + pulseOffset, 68, pixelsPulseDraw, height, ecgCanvasGraph1.getGraphBitmap());
				//Draw signals
				ECGCanvas ecgCanvasGraph2 = new ECGCanvas(
					this.mCurrentActivity.getApplicationContext(),
					new ECGPacket.Channels[]{
						ECGPacket.Channels.DI,
						ECGPacket.Channels.DII,
						ECGPacket.Channels.DIII,
						ECGPacket.Channels.aVR,
						ECGPacket.Channels.aVL,
						ECGPacket.Channels.aVF
					},
					1,
					height,
					pixelsSignalDrawTwoColumns,
					0,
					true,
					true
				);
				ecgCanvasGraph2.clear();
				ecgCanvasGraph2.setScale(this.mRegistersZoom);
				ecgCanvasGraph2.showMetadata(ECGCanvas.META_QRS_INFO);
				// The limb channels fill the first column from the running offset.
				ecgCanvasGraph2.appendDataFromPackets(ecgPacketGroup, packetsDrawGraph);
				report.addImage(pixelsPulseDraw + 5 + pulseOffset, 68, pixelsSignalDrawTwoColumns, height, ecgCanvasGraph2.getGraphBitmap());
				//Draw pulse two
				ECGCanvas ecgCanvasGraph3 = new ECGCanvas(
					this.mCurrentActivity.getApplicationContext(),
					new ECGPacket.Channels[]{
						ECGPacket.Channels.V1,
						ECGPacket.Channels.V2,
						ECGPacket.Channels.V3,
						ECGPacket.Channels.V4,
						ECGPacket.Channels.V5,
						ECGPacket.Channels.V6
					},
					1,
					height,
					pixelsPulseDraw,
					0,
					false,
					true
				);
				ecgCanvasGraph3.clear();
				ecgCanvasGraph3.setScale(this.mRegistersZoom);
				ecgCanvasGraph3.appendDataFromPackets(ecgPacketGroupPulse, 0);
				// The second column starts at x 421 plus the pulse offset, next to the V labels at
				// 422.
				report.addImage(pulseOffset + 421, 68, pixelsPulseDraw, height, ecgCanvasGraph3.getGraphBitmap());
				//Draw signal
				ecgCanvasGraph = new ECGCanvas(
					this.mCurrentActivity.getApplicationContext(),
					new ECGPacket.Channels[]{
						ECGPacket.Channels.V1,
						ECGPacket.Channels.V2,
						ECGPacket.Channels.V3,
						ECGPacket.Channels.V4,
						ECGPacket.Channels.V5,
						ECGPacket.Channels.V6
					},
					1,
					height,
					pixelsSignalDrawTwoColumns,
					0,
					true,
					true
				);
				ecgCanvasGraph.clear();
				ecgCanvasGraph.setScale(this.mRegistersZoom);
				ecgCanvasGraph.showMetadata(ECGCanvas.META_QRS_INFO);
				// The V channels start at the same offset as the limb channels, so both columns
				// cover the same packets.
				ecgCanvasGraph.appendDataFromPackets(ecgPacketGroup, packetsDrawGraph);
				report.addImage(pixelsPulseDraw + 421 + pulseOffset, 68, pixelsSignalDrawTwoColumns, height, ecgCanvasGraph.getGraphBitmap());
			}
			int packetsDraw = ecgCanvasGraph.getWidthInPackets(true);
			// The FC text is added on each page, inside the patient box.
			report.addText(173, 544, 10, this.mCurrentActivity.getString(R.string.pdf_FC) + " " + qrsAverage + " LPM");
			int registerPacketsDraw = ecgCanvasGraph.getWidthInPackets(false);
			//Draw fixed register
			ECGCanvas ecgCanvasFixedGraph = new ECGCanvas(
				this.mCurrentActivity.getApplicationContext(),
				new ECGPacket.Channels[]{ ECGPacket.Channels.DI },
				1,
				48,
				832,
				0,
				false,
				true
			);
			// The strip is a 832 by 48 bitmap of DI at the strip zoom, starting at
			// packetsDrawFixedGraph.
			ecgCanvasFixedGraph.clear();
			ecgCanvasFixedGraph.setScale(this.mFixedRegisterZoom);
			ecgCanvasFixedGraph.appendDataFromPackets(ecgPacketGroup, packetsDrawFixedGraph);
			report.addImage(5, 16, 832, 48, ecgCanvasFixedGraph.getGraphBitmap());
			// The ratio is capped at 1; for example, 0.25 over 1 gives 0.25, and the marker is
			// then 817 * 0.25 = 204 wide in one column.
			float ratio = Math.min(this.mFixedRegisterZoom / this.mRegistersZoom, 1.00f);
			int rectangleWidth;
			if(this.mColumns == 1)
			{
				rectangleWidth = (int)(pixelsSignalDrawOneColumn * ratio);
			}
			else
			{
				rectangleWidth = (int)(pixelsSignalDrawTwoColumns * ratio);
			}
			// Packets the strip shows from its current start, compared against totalLength below.
			int fixedPacketsDrawNow = ecgCanvasFixedGraph.getWidthInPackets(true);
			//Check if whole signal will fit in the next draw, or partial
			if(packetsDrawFixedGraph + fixedPacketsDrawNow + (fixedPacketsDrawNow * ratio) < totalLength)
			{
				// The test above also leaves room for one marker-step of data past the window, so
				// this branch stops one step earlier than the KitKat version. While it holds, the
				// strip start moves by the packets the main graph showed.
				packetsDrawFixedGraph += packetsDraw;
				//Draw whole signal in image to draw
				report.addImage(5, 16, 832, 48, ecgCanvasFixedGraph.getGraphBitmap());
				//Draw mobile rectangle
				report.addRectangle(5, 16, rectangleWidth, 48);
			}
			else
			{
				//Draw partial signal in image to draw
				if(packetsDrawFixedGraph + fixedPacketsDrawNow >= totalLength)
				{
					// True when the window already reaches the end; otherwise, on the first page
					// of this branch, the start still advances once below.
					lastGraphFragment = true;
				}
				if(lastMovmentGraph)
				{
					fragmentPosition++;
				}
				if(!lastGraphFragment)
				{
					// The compound assignment truncates to int; for example, 2000 * 0.25 / 2 adds
					// 250.
					packetsDrawFixedGraph += (fixedPacketsDrawNow * ratio) / this.mColumns;
				}
				else
				{
					lastMovmentGraph = true;
				}
				//Draw fixed signal image
				report.addImage(5, 16, 832, 48, ecgCanvasFixedGraph.getGraphBitmap());
				//Draw fragmentation rectangle
				report.addRectangle(5 + rectangleWidth * fragmentPosition, 16, rectangleWidth, 48);
				// Set on every page of this branch, so from the next page on the start stops
				// advancing and, one page later, the marker starts moving one slot right per page.
				lastGraphFragment = true;
			}
			//Write lower footer
			report.addText(6, 18, 9,
				this.mCurrentActivity.getString(R.string.pdf_channel) + " " +
				ECGPacket.getChannelConstantFromNumber(fixedChannel) + " - " +
				dateFormatDMYHMS.format(date) + " - " +
				this.mCurrentActivity.getString(R.string.pdf_filters) + " " +
				currentSegment.getFilterSettings().toString()
			);
			// The patient footer goes at y 5, under the strip footer at y 18; page numbers are
			// added later by DrawPdfAnyVersion.
			report.addText(5, 5, 9,
				this.mCurrentActivity.getString(R.string.pdf_footer_left) + " - " +
				this.mCurrentPatient.getCompleteName() + " - " +
				dateFormatDMY.format(date)
			);
			//Draw metadata
			report.addText(700, 70, 11, (PdfCreator.ZOOM_Y * this.mRegistersZoom) + "mm/mV" + " - " + (PdfCreator.ZOOM_X * this.mRegistersZoom) + "mm/sec");
			//Move to next group
			packetsDrawGraph += registerPacketsDraw;
			//Add page layout
			this.pageConfiguration(report);
			//Check if exist more data to draw
			if(packetsDrawGraph < packets.length)
			{
				//Create a new page if necessary
				report.newPage();
			}
		}
		// Closed after the last page, when every footer that reads fixedChannel has been written.
		filtersCursor.close();
	}
	
	/**
	 * Wraps each row of samples in its own ECGPacket with 1.00f as the second argument, keeping
	 * order and length. An empty input gives an empty array, so the drawing loops of both paths
	 * add no page for that segment.
	 */
	private ECGPacket[] packetsConverter(float[][] data)
	{
		ECGPacket[] packets = new ECGPacket[data.length];
	    int index = 0;
		for (float[] datum : data)
		{
			packets[index++] = new ECGPacket(datum, 1.00f);
		}
		return(packets);
	}
	
	/**
	 * Maps 0 to 4 onto 0.25, 0.5, 1, 2 and 4, doubling at each step; any other value leaves the
	 * default of 1.
	 */
	private float getScale(int value)
	{
		float returnValue = 1.00f;
		switch(value)
		{
			case 0:
				returnValue = 0.25f;
				break;
			case 1:
				returnValue = 0.5f;
				break;
			case 2:
				returnValue = 1.00f;
				break;
			case 3:
				returnValue = 2.00f;
				break;
			case 4:
				returnValue = 4.00f;
				break;
		}
		return(returnValue);
	}
}
