/*
 * Renders one report page into a tree of HTML tags under the given result tag. convert runs toTag,
 * which clears the session's image and chart map, converts the page margins to pixels at the
 * repository resolution and then writes the header, the content and the footer, in that order. The
 * header and footer are each painted into an image and used as a div background. The content gets
 * one absolutely positioned div per clipped page, holding the cells and the float elements. When
 * the frozen feature is on and the frozen column-row is valid, cells and float elements are split
 * into separate panes around the frozen cell.
 */
package com.fr.web.core;

import com.fr.base.ColumnRow;
import com.fr.base.FRContext;
import com.fr.base.core.Converter;
import com.fr.base.core.GraphHelper;
import com.fr.base.core.html.Tag;
import com.fr.base.core.json.JSONException;
import com.fr.base.core.util.feature.FeatureSwitch;
import com.fr.base.unit.FU;
import com.fr.report.ClippedReportPage;
import com.fr.report.FloatElement;
import com.fr.report.ReportHF;
import com.fr.report.ReportPage;
import com.fr.report.ReportSettings;
import com.fr.report.core.DynamicUnitList;
import com.fr.report.core.ReportHelper;
import com.fr.report.js.NameJavaScriptGroup;
import com.fr.web.Repository;
import com.fr.web.core.chwriter.CellHtmlWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Iterator;

public class HTMLConverter implements Converter {
	private CellHtmlWriter cellHtmlWriter;
	private boolean showHeaderAndFooter;
	private ReportPage reportPage;
	private ColumnRow frozenColumnRow;
	private Tag resTag;
	private Repository repo;
	/**
	 * showHeaderAndFooter controls both whether the header and footer are written and whether the
	 * content is pushed down by the header height.
	 */
	public HTMLConverter(ReportPage rp, CellHtmlWriter chw, ColumnRow cr, Repository repo,
			Tag resTag, boolean isShowHeaderAndFooter) {
		this.reportPage = rp;
		this.cellHtmlWriter = chw;
		
		this.frozenColumnRow = cr;
		this.repo = repo;
		
		this.resTag = resTag;
		
		this.showHeaderAndFooter = isShowHeaderAndFooter;
	}

	public void convert() {
		toTag();
	}

	/**
	 * FLOAT_MARGIN_COORDER is added to the content size before centering. FLOAT_MARGIN_SIZE is
	 * added on top of that for the div and background size. For example, 600×400 content becomes
	 * 602×402, and the div is 607×407.
	 */
	private static final int FLOAT_MARGIN_COORDER = 2;
	private static final int FLOAT_MARGIN_SIZE = 5;
	private void toTag() {
		// Clearing first means the session map holds only the images and charts produced by this
		// render.
		repo.getSessionIDInfor().clearImagesAndChartMap();
		
		ReportSettings rs = reportPage.getReportSettings();
        int pageWidth = reportPage.getWebPageWidth();
        int pageHeight = reportPage.getWebPageHeight();

        int top = reportPage.getMarginTop().toPixI(repo.getResolution());
        int left = reportPage.getMarginLeft().toPixI(repo.getResolution());
        int bottom = reportPage.getMarginBottom().toPixI(repo.getResolution());
        int right = reportPage.getMarginRight().toPixI(repo.getResolution());

        // The content starts below the header only when the header is shown; otherwise it starts
        // at the top margin.
        int contentTop = top;
    	if (showHeaderAndFooter) {
    		contentTop += rs.getHeaderHeight().toPixI(repo.getResolution());
    	} 

        if (showHeaderAndFooter) {
            ReportHF header = reportPage.getHeader();
            if (header != null) {
                Rectangle2D headerArea = new Rectangle2D.Double(
                		left, top, pageWidth - left - right, rs.getHeaderHeight().toPixD(repo.getResolution()));
                // Skipping empty areas keeps the image in writeReportHF from being created with a
                // zero or negative size.
                if (headerArea.getWidth() > 0 && headerArea.getHeight() > 0){
                    // A valid frozen column-row is passed as isFrozenHF, so the header div is then
                    // written without left and top.
                    writeReportHF(resTag, "HF-header", ColumnRow.validate(frozenColumnRow), header, headerArea, 
                    			  reportPage, repo);
                }
            }
        }
        
        Rectangle2D.Double contentArea = new Rectangle2D.Double(
        	left, contentTop, 
        	pageWidth - left - right, 
        	pageHeight - top - bottom - rs.getHeaderHeight().toPixD(repo.getResolution()) - rs.getFooterHeight().toPixD(repo.getResolution()));
        // The content is written between the header and the footer, so the tags come out in
        // header, content, footer order.
        writeReportPageContent(resTag, contentArea);
        
        if (showHeaderAndFooter) {
            ReportHF footer = reportPage.getFooter();
            if (footer != null) {
                Rectangle2D footerArea = new Rectangle2D.Double(left, pageHeight - bottom - rs.getFooterHeight().toPixD(repo.getResolution()), pageWidth - left - right ,rs.getFooterHeight().toPixD(repo.getResolution()));
                if (footerArea.getWidth() > 0 && footerArea.getHeight() > 0){
                    writeReportHF(resTag, "HF-footer", ColumnRow.validate(frozenColumnRow), footer, footerArea, reportPage, repo);
                }
            }
        }
	}

	private void writeReportHF(Tag newBody, String tagClass, boolean isFrozenHF, ReportHF hf, Rectangle2D hfArea, ReportPage rPage, Repository repository) {
		//冻结的页眉页脚不设置left,top,否则设置为左上角坐标.
        Tag hfTag = new Tag("div").cls(tagClass);
        newBody.sub(hfTag);
        hfTag.css("overflow", "hidden");
        hfTag.css("position", "absolute");
        if (!isFrozenHF) {
        	hfTag.css("left", (int)(hfArea.getX()) + "px");
        	hfTag.css("top", (int)(hfArea.getY()) + "px");
        }
        hfTag.css("width", ((int)hfArea.getWidth()) + "px");
        hfTag.css("height", ((int)hfArea.getHeight()) + "px");

        // The width and height are truncated to ints, matching the px values set on the div above.
        BufferedImage image = GraphHelper.createBufferedImage((int)hfArea.getWidth(), (int)hfArea.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = image.createGraphics();
        Rectangle2D paintArea = new Rectangle2D.Double(0, 0, hfArea.getWidth(), hfArea.getHeight());
        g2d.setPaint(Color.white);
        GraphHelper.fill(g2d, paintArea);
        // The header or footer is painted with the page's current and total page numbers, onto a
        // white fill that covers the whole image.
        hf.paint(g2d, paintArea, (int)paintArea.getWidth(), rPage.getCurrentPageNumber(), rPage.getTotalPages(), false, repository.getResolution());
	    image.flush();
        // The graphics context is released only after painting is done. The finished image then
        // becomes the div's background.
        g2d.dispose();
        
        repository.writeTagBackground(hfTag, image);
	}

	private void writeReportPageContent(Tag newBody, Rectangle2D contentArea) {
		Tag sortRegionStart = new Tag("div").cls("report-content-start");
		newBody.sub(sortRegionStart);
		ClippedReportPage[] pages = reportPage.getPages();
        
		paintBackground(sortRegionStart, pages, contentArea);
		
		for (int i = 0; i < pages.length; i++) {
			// Every clipped page gets its own positioned div inside the report-content-start div.
			writeContent(sortRegionStart, pages[i], frozenColumnRow, contentArea, repo);
		}
	}
	
	private void paintBackground(Tag tag, ClippedReportPage[] pages, Rectangle2D contentArea) {
		if (pages.length == 0) {
			return;
		}
		
		ClippedReportPage firstPage = pages[0];
		ReportSettings rs = firstPage.getReportPage().getReportSettings();
	
		if (pages.length == 1) {
		}
	}
	
	private void writeContent(Tag sortRegionStart, ClippedReportPage page, ColumnRow frozen, Rectangle2D contentArea, Repository repository) {
		int contentWidth = page.getContentWidth();
		int contentHeight = page.getContentHeight();
		
		contentWidth += FLOAT_MARGIN_COORDER;
		contentHeight += FLOAT_MARGIN_COORDER;
		
		double offsetX = page.getOffsetX().toPixD(repository.getResolution());
		double offsetY = page.getOffsetY().toPixD(repository.getResolution());

		ReportSettings rs = page.getReportPage().getReportSettings();
		
		// Centering replaces the page's own offset. For example, a 602 px wide content in an 800
		// px area gives offsetX (800 - 602) / 2 = 99. Content wider than the area is clamped to 0
		// rather than going negative.
		if (rs.isHorizontalCenterOnPage()) {
			offsetX = Math.max(0, (contentArea.getWidth() - contentWidth) / 2.0);
		}
		
		if (rs.isVerticalCenterOnPage()) {
			offsetY = Math.max(0, (contentArea.getHeight() - contentHeight) / 2.0);	
		}
			
		Tag jsBody = new Tag("div");
        sortRegionStart.sub(jsBody);
        if(repository.getBrowser().shouldSetOverflowAsHiddenOnSheetContainer()){
        	jsBody.css("overflow", "hidden");	
        }

        jsBody.css("position", "absolute");
        // The page position is the offset plus the content area origin, so the content area's top
        // already includes the header height when it is shown.
        jsBody.css("left", (offsetX + contentArea.getX()) + "px");
        jsBody.css("top", (offsetY + contentArea.getY()) + "px");
        jsBody.css("width", (contentWidth + FLOAT_MARGIN_SIZE) + "px");
        jsBody.css("height", (contentHeight + FLOAT_MARGIN_SIZE) + "px");
        
        if (rs.getBackground() != null) {
	        // The background is sized to the padded div, not to the raw content size.
	        ReportBackgroundDimension dim = new ReportBackgroundDimension(contentWidth + FLOAT_MARGIN_SIZE, contentHeight + FLOAT_MARGIN_SIZE);
	        HTMLWriterUtils.writeBackground(jsBody, rs.getBackground(), dim, false, repository, false);
        }

        // Going through this protected factory lets a subclass change which HTMLWriter lays out
        // the cells.
        HTMLWriter writer = createHTMLWriterCase();
        // The column widths and row heights are used below to turn a float element's column, row
        // and distances into pixel coordinates.
        DynamicUnitList cw = ReportHelper.createColumnWidthList(page);
        DynamicUnitList rh = ReportHelper.createRowHeightList(page);

        // The frozen layout is used only when the feature switch is on and the frozen column-row
        // is valid. Otherwise the page is written as a single block.
        if (FeatureSwitch.FROZEN.isEnabled() && ColumnRow.validate(frozen)) {
        	jsBody.cls("frozen-page");
        	Tag cp = new Tag("div");
        	Tag rp = new Tag("div");
        	Tag lp = new Tag("div");
        	Tag bp = new Tag("div");
			// The writer fills cp, rp, lp and bp, and each float element below is appended to one
			// of them.
			writer.writeFrozenContentWithCenterCornerNW(jsBody, 
					new WebPageReportCase(page), frozen, 0, cellHtmlWriter, repository, cp, rp, lp, bp);
			
			for (Iterator ite = page.floatIterator(); ite.hasNext(); ) {
				FloatElement fe = (FloatElement) ite.next();
				int feColumn = fe.getColumn();
				int feRow = fe.getRow();
				Tag feTagPlace = jsBody;
				
				int leftCoord = 0;
				int topCoord = 0;
				// An element before both the frozen column and the frozen row goes to rp and is
				// measured from column 0 and row 0.
				if (feColumn < frozen.column && feRow < frozen.row) {
					feTagPlace = rp;
					
					leftCoord = FU.getInstance(cw.getRangeValueFromZero(feColumn).toFU() + fe.getLeftDistance().toFU()).toPixI(repository.getResolution());
					topCoord = FU.getInstance(rh.getRangeValueFromZero(feRow).toFU() + fe.getTopDistance().toFU()).toPixI(repository.getResolution());
				} else if (feColumn < frozen.column) {
					feTagPlace = bp;
					leftCoord = FU.getInstance(cw.getRangeValueFromZero(feColumn).toFU() + fe.getLeftDistance().toFU()).toPixI(repository.getResolution());
					topCoord = FU.getInstance(rh.getRangeValue(frozen.row, feRow).toFU() + fe.getTopDistance().toFU()).toPixI(repository.getResolution());
				} else if (feRow < frozen.row) {
					feTagPlace = lp;
					leftCoord = FU.getInstance(cw.getRangeValue(frozen.column, feColumn).toFU() + fe.getLeftDistance().toFU()).toPixI(repository.getResolution());
					topCoord = FU.getInstance(rh.getRangeValueFromZero(feRow).toFU() + fe.getTopDistance().toFU()).toPixI(repository.getResolution());
				} else {
					feTagPlace = cp;
					leftCoord = FU.getInstance(cw.getRangeValue(frozen.column, feColumn).toFU() + fe.getLeftDistance().toFU()).toPixI(repository.getResolution());
					topCoord = FU.getInstance(rh.getRangeValue(frozen.row, feRow).toFU() + fe.getTopDistance().toFU()).toPixI(repository.getResolution());
				}
							
				this.writeFloatElementTag(fe, feTagPlace, leftCoord, topCoord, repository.getResolution());
			}
		} else {
			jsBody.sub(writer.writeJSReport(new WebPageReportCase(page), 0, cellHtmlWriter, repository));
			
			for (Iterator ite = page.floatIterator(); ite.hasNext(); ) {
				FloatElement fe = (FloatElement) ite.next();
				// Without freezing, x is the width range from column 0 up to the element's column
				// plus its left distance, summed in FU units before a single pixel conversion. y
				// is computed the same way from the rows.
				int compute_x = FU.getInstance(cw.getRangeValueFromZero(fe.getColumn()).toFU() + fe.getLeftDistance().toFU()).toPixI(repository.getResolution());
        		int compute_y = FU.getInstance(rh.getRangeValueFromZero(fe.getRow()).toFU() + fe.getTopDistance().toFU()).toPixI(repository.getResolution());
				
				this.writeFloatElementTag(fe, jsBody, compute_x, compute_y, repository.getResolution());
			}
		}
	}
	
	/**
	 * Wraps the element's div in a clickable span when it has hyperlinks. The div is absolutely
	 * positioned at the given pixel coordinates, with the element's own size.
	 */
	private void writeFloatElementTag(FloatElement fe, Tag jsBody, int compute_x, int compute_y, int resolution) {
		
		Tag outSideFeTag = null;
		
		NameJavaScriptGroup njsg = fe.getNameHyperlinkGroup();
		if(njsg != null && njsg.size() > 0){
			outSideFeTag = new Tag("span");
    		// If building the link JSON throws, the error is logged and the click handler still
    		// runs, with an empty object.
    		String jsContent = "{}";
    		try {
    			jsContent = HTMLWriterUtils.writeJSLinkContent(njsg, repo);
			} catch (JSONException e) {
	        	FRContext.getLogger().error(e.getMessage(), e);
			}
    		// The handler passes event, or window.event where no event argument is given, together
    		// with the link JSON, to FR.doHyperlink.
    		outSideFeTag.attr("onclick", "FR.doHyperlink(event ||window.event," + jsContent + ")");
    		outSideFeTag.css("cursor", "pointer");
		}

		int width = fe.getWidth().toPixI(resolution);
        int height = fe.getHeight().toPixI(resolution);

		Tag feTag = new Tag("div");
		// With no hyperlinks the div itself is appended to the container. With hyperlinks, the
		// span is appended and the div sits inside it.
		if(outSideFeTag == null){
			outSideFeTag = feTag;
		} else {
			outSideFeTag.sub(feTag);
		}
        jsBody.sub(outSideFeTag);
        feTag.css("overflow", "hidden");
        feTag.css("position", "absolute");
        feTag.css("left", compute_x + "px");
        feTag.css("top", compute_y + "px");
        feTag.css("width", width + "px");
        feTag.css("height", height + "px");
        
        // The element's own markup goes inside the clipping div, so anything larger than the
        // element's width and height is hidden.
        feTag.sub(fe.toTag(repo));
	}	
	/**
	 * 返回使用的HTMLWriter的实现类
	 */
	protected HTMLWriter createHTMLWriterCase() {
		return HTMLWriter.getInstance();
	}
}
