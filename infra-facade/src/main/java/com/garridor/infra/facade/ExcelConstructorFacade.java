/*
 * Contract mapping a file name and rows of string cells to a String Result.
 */
package com.garridor.infra.facade;

import com.garridor.common.util.result.Result;

import java.util.List;

public interface ExcelConstructorFacade {
    Result<String> makeExcelUploadToOss(String fileName, List<List<String>> excelRows);
}
