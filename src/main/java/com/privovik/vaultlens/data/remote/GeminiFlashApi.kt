package com.privovik.vaultlens.data.remote

import kotlinx.serialization.Serializable
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * generateContent for the scanPhoto / scanSerialPlate / estimateReplacementCost path. It returns
 * the body directly, so a non-2xx reply throws retrofit2.HttpException.
 */
interface GeminiFlashApi {
    @POST("v1beta/models/{model}:generateContent")
    suspend fun generateContent(
        @Path("model") model: String,
        @Query("key") apiKey: String,
        @Body body: GeminiFlashRequestDto,
    ): GeminiFlashResponseDto
}

@Serializable
data class GeminiFlashRequestDto(
    val systemInstruction: SystemInstructionDto,
    val contents: List<ContentDto>,
    val generationConfig: GenerationConfigDto,
    val tools: List<ToolDto>? = null,
)

@Serializable
data class GenerationConfigDto(
    val responseMimeType: String,
    val temperature: Float,
    val topP: Float,
    val maxOutputTokens: Int,
)

/** The wire shapes are the same as the GeminiApiService ones, so these names point at those. */
typealias SystemInstructionDto = GeminiContent
typealias ContentDto = GeminiContent
typealias FileDataDto = GeminiFileData
typealias ToolDto = GeminiTool
typealias GeminiFlashResponseDto = GeminiGenerateContentResponse

fun TextPartDto(text: String): GeminiPart = GeminiPart(text = text)

fun FileDataPartDto(fileData: FileDataDto): GeminiPart = GeminiPart(fileData = fileData)

@Serializable
data class PhotoScanEnvelopeDto(val items: List<AnalyzedItemDto> = emptyList())

@Serializable
data class GroundedPriceWireDto(
    val estimatedReplacementCost: Double? = null,
    val currency: String? = null,
    val sourceUrl: String? = null,
    val reasoning: String? = null,
)

object GeminiFileApiDto {
    /** An uploaded file as generateContent refers to it. */
    data class FileUploadResponse(val uri: String)
}
