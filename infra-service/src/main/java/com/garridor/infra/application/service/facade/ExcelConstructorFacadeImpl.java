/*
 * Dubbo facade that passes the file name and rows unchanged to ExcelConstructorService and wraps
 * the URL it returns in a Result.
 */
package com.garridor.infra.application.service.facade;

import com.garridor.common.util.result.Result;
import com.garridor.common.util.result.ResultUtil;
import com.garridor.infra.domain.service.ExcelConstructorService;
import com.garridor.infra.facade.ExcelConstructorFacade;

import java.util.List;

import javax.annotation.Resource;

import org.apache.dubbo.config.annotation.Service;

/**
 * 构造Excel并上传OSS
 */
@Service
public class ExcelConstructorFacadeImpl implements ExcelConstructorFacade {

    @Resource
    private ExcelConstructorService excelConstructorService;

    /**
     * The URL that downloads the workbook, null when it could not be built or uploaded.
     */
    @Override
    public Result<String> makeExcelUploadToOss(String fileName, List<List<String>> excelRows) {
        // There is no branching here: whatever the service returns, null included, goes through
        // ResultUtil.success.
        return ResultUtil.success(excelConstructorService.makeExcelUploadToOss(fileName, excelRows));
    }
}
