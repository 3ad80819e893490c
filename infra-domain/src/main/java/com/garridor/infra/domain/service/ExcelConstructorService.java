/*
 * Builds an .xlsx workbook from rows of strings, uploads it to object storage under a path built
 * from the year and month, and returns a signed URL. makeExcelUploadToOss fills a single sheet and
 * hands it to uploadExcel. uploadExcel writes the workbook to memory, uploads the bytes through
 * OssService and, if the upload succeeds, asks for a pre-authorized URL. getUploadPath builds the
 * storage key that the upload uses.
 */
package com.garridor.infra.domain.service;

import com.garridor.infra.infrastructure.service.oss.OssService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ExcelConstructorService {

    @Resource
    protected OssService ossService;

    /**
     * 构造Excel并上传
     *
     * @param fileName 文件名称
     * @param contents 例如：List<List<String>> contents = [["姓名","年龄"],["张三","18"]]
     */
    public String makeExcelUploadToOss(String fileName,
                                       List<List<String>> contents) {

        // try-with-resources closes the workbook after the upload, because uploadExcel has already
        // written its bytes by then.
        try (XSSFWorkbook excel = new XSSFWorkbook()) {
            // 该类表示一张工作表。
            XSSFSheet xssfSheet = excel.createSheet();
            // Row i of the sheet is contents[i], and cell j is item j of that row. Rows may have
            // different lengths. An empty contents list still uploads a workbook with one empty
            // sheet.
            for (int i = 0; i < contents.size(); i++) {
                List<String> rowData = contents.get(i);
                // 该类表示一行。
                XSSFRow xssfRow = xssfSheet.createRow(i);
                for (int j = 0; j < rowData.size(); j++) {
                    xssfRow.createCell(j).setCellValue(rowData.get(j));
                }
            }

            // The expiration of -1 is passed on unchanged to getPreAuthUrl.
            return uploadExcel(excel, fileName, -1L);
        } catch (Exception e) {
            log.warn("Excel文件构建上传异常", e);
        }
        return null;
    }

    /**
     * 上传excel 返回url
     *
     * @param excel        excel实体
     * @param fileName     文件名 ps:无需文件名后缀
     * @param expirationMs 访问路径 过期时间 ms
     */
    public String uploadExcel(XSSFWorkbook excel, String fileName, long expirationMs) {
        // A null workbook returns null without uploading.
        if (excel == null) {
            return null;
        }
        // An empty name becomes "export", so the object is named export.xlsx.
        if (StringUtils.isEmpty(fileName)) {
            fileName = "export";
        }
        // ".xlsx" is always added first, so getUploadPath never gets a blank name from here and
        // its UUID branch is not reached by this caller.
        String uploadPath = getUploadPath(fileName + ".xlsx");

        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            // 将Excel写入字节输出流
            excel.write(outputStream);
            // 将字节数组转换为输入流
            InputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
            // 上传到OSS
            boolean uploaded = ossService.uploadByByte(inputStream, uploadPath);
            // A failed upload returns null. A successful one replaces the storage key with the
            // signed URL.
            if (!uploaded) {
                uploadPath = null;
            }else {
                // 获取对象的url
                uploadPath = ossService.getPreAuthUrl(uploadPath, expirationMs);
            }
        } catch (IOException e) {
            log.warn("关闭流失败", e);
        }
        return uploadPath;
    }

    /**
     * 上传路径
     *
     * @param fileName 文件名
     * @return 上传路径
     */
    public static String getUploadPath(String fileName) {
        // A new formatter is built per call because SimpleDateFormat is not thread-safe. The
        // result has the form garridor-infra/upload-file/yyyy/MM/name, with a random UUID when the
        // name is blank.
        SimpleDateFormat sf = new SimpleDateFormat("/yyyy/MM/");
        // For example, a call with "report.xlsx" gives
        // garridor-infra/upload-file/<year>/<month>/report.xlsx, with a four-digit year and a
        // two-digit month.
        StringBuilder sb = new StringBuilder("garridor-infra/upload-file");
        sb.append(sf.format(new Date()));
        // isBlank also treats a name made only of spaces as blank, so such a name gets a random
        // UUID and no extension.
        if (StringUtils.isBlank(fileName)) {
            sb.append(UUID.randomUUID().toString());
        } else {
            sb.append(fileName);
        }
        return sb.toString();
    }
}
