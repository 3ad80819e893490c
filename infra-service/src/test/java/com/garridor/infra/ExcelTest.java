/*
 * Checks that the Excel facade uploads a real xlsx file whose returned URL can be opened and
 * parsed back with POI.
 */
package com.garridor.infra;

import static org.assertj.core.api.Assertions.assertThat;

import com.garridor.infra.facade.ExcelConstructorFacade;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Excel export: the workbook reaches the OSS stand-in and the returned URL downloads it.
 */
class ExcelTest extends ServiceTestBase {

    @Autowired
    private ExcelConstructorFacade excelConstructorFacade;

    @Test
    void urlDownloadsWorkbookWithRows() throws Exception {
        // The first inner list becomes row 0, so cell (0,1) must read 年龄 and cell (1,0) must read
        // 张三 when the file is read back.
        String url = excelConstructorFacade.makeExcelUploadToOss("users", List.of(List.of("姓名", "年龄"), List.of("张三", "18"))).getData();

        // The URL must contain the garridor-infra upload-file path and the given name with an
        // .xlsx suffix.
        assertThat(url).contains("/garridor-infra/upload-file/").contains("users.xlsx");
        try (InputStream in = new URL(url).openStream(); XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            XSSFSheet sheet = workbook.getSheetAt(0);
            assertThat(sheet.getRow(0).getCell(1).getStringCellValue()).isEqualTo("年龄");
            assertThat(sheet.getRow(1).getCell(0).getStringCellValue()).isEqualTo("张三");
        }
    }

    @Test
    void emptyNameIsExport() {
        // An empty file name is expected to become export.xlsx, followed by a query string in the
        // URL.
        assertThat(excelConstructorFacade.makeExcelUploadToOss("", List.of(List.of("a"))).getData()).contains("/export.xlsx?");
    }
}
